/*
 * Asks the package manager which activity in this package answers a MAIN/LAUNCHER intent, then
 * builds that class through Robolectric with the intent. It runs the activity's posted work before
 * drawing the decor view into a bitmap of the window's size.
 */
package nl.miverel.mathstep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host, Robolectric: starts the launcher activity as a phone's launcher
 * would, and writes a picture of its window to target/start.png. Run by the README with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// get(0) throws if the manifest declares no launcher activity; with several, the first one
		// returned is used.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0).activityInfo;
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
				.setup().get();
		// Runs tasks posted to the main looper, such as delayed dialogs, so they appear in the
		// picture.
		shadowOf(Looper.getMainLooper()).idle();

		View window = activity.getWindow().getDecorView();
		// createBitmap throws if the window has not been laid out and reports a width or height of
		// 0.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, whose target folder must exist or the
		// stream fails.
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the window: " + file.getAbsolutePath());
	}
}
