/*
 * Both tests answer the first-start offline question with Install and wait for the closing
 * message. installAndCalculate expects an executable python in the files folder, with the
 * offlineCalculations preference and ApiService's flag set, and then a derivative from the offline
 * server. runtimeThatFailsItsTest plants a broken sympy.py so the runtime's self-check fails,
 * which ends the question but leaves offline calculations off.
 */
package nl.miverel.mathstep;

import static nl.miverel.mathstep.InputActivityTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.miverel.mathstep.activities.InputActivity;
import nl.miverel.mathstep.activities.SolutionActivity;
import nl.miverel.mathstep.services.ApiService;

/**
 * Installing offline calculations on a first start. Only one test starts the offline server: its
 * app holds the watchdog's port for the life of this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCalculationsTest {

	/** Answers Install to the offline question and waits for the closing dialog's message. */
	private static String install(InputActivity activity) throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition checks for a dialog before reading it, and either outcome ends the wait,
		// so a failed install returns its message instead of timing out.
		waitFor(() -> dialog() != null && message(dialog()).equals(activity.getString(R.string.app_install_offline_successful))
				|| dialog() != null && message(dialog()).equals(activity.getString(R.string.app_install_offline_test_failure)));
		return message(dialog());
	}

	private static SharedPreferences prefs(InputActivity activity) {
		// getPreferences(0) opens the activity's private preferences file, which holds the offline
		// settings.
		return activity.getPreferences(0);
	}

	@Test
	public void installAndCalculate() throws Exception {
		InputActivity activity = Robolectric.buildActivity(InputActivity.class).setup().get();
		assertEquals(activity.getString(R.string.app_install_offline_successful), install(activity));
		assertTrue(new File(activity.getFilesDir(), "bin/python").canExecute());
		assertTrue(prefs(activity).getBoolean("offlineCalculations", false));
		assertTrue(ApiService.isOffline());

		assertEquals("2*x", SolutionActivityTest.lastValue(
				SolutionActivityTest.open("x^2", SolutionActivity.OPERATION_DERIVE)));
	}

	@Test
	public void runtimeThatFailsItsTest() throws Exception {
		InputActivity activity = Robolectric.buildActivity(InputActivity.class).setup().get();
		// A broken package in the runtime's folder
		try (FileWriter broken = new FileWriter(new File(activity.getExternalFilesDir("python"), "sympy.py"))) {
			// A module named sympy that raises ImportError on import, placed in the runtime's
			// folder before Install.
			broken.write("raise ImportError('broken')\n");
		}
		assertEquals(activity.getString(R.string.app_install_offline_test_failure), install(activity));
		assertTrue(prefs(activity).getBoolean("offlineInitComplete", false));
		assertFalse(prefs(activity).getBoolean("offlineCalculations", true));
	}
}
