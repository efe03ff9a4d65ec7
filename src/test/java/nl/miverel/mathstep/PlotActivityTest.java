/*
 * Opens PlotActivity with an expression, takes its PlotView as the content's first child, and
 * draws it into a bitmap to test which plot points get a curve. curveAt assumes the picture's
 * center shows plot point (originX, originY), with scale in plot units per pixel and y flipped.
 * The tests cover drawing, dragging, state kept over recreate, resetting the origin, and curves
 * over partly undefined ranges.
 */
package nl.miverel.mathstep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import nl.miverel.mathstep.activities.PlotActivity;
import nl.miverel.mathstep.views.PlotView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlotActivityTest {

	private static PlotView plotView(PlotActivity activity) {
		return (PlotView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Whether the plot's pixel at plot point (x, y) is on a drawn curve (green, not grid grey). */
	private static boolean curveAt(PlotView view, Bitmap picture, float x, float y) {
		// For example, a 300-pixel-wide picture at scale 0.02 with originX 0 puts x = 1 at pixel
		// 150 + 50 = 200.
		int sx = Math.round(picture.getWidth() / 2f + (x - view.originX()) / view.scaleX());
		int sy = Math.round(picture.getHeight() / 2f + (view.originY() - y) / view.scaleY());
		int pixel = picture.getPixel(sx, sy);
		// Grid grey has equal green and blue, so a green lead over 60 only occurs on a curve.
		return Color.green(pixel) - Color.blue(pixel) > 60;
	}

	private static Bitmap picture(PlotView view, int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		return picture;
	}

	@Test
	public void plotsMovesAndResets() {
		Intent intent = new Intent().putExtra("expression", "y=x^2");
		ActivityController<PlotActivity> controller = Robolectric.buildActivity(PlotActivity.class, intent).setup();
		PlotView view = plotView(controller.get());
		InputActivityTest.idle();

		Bitmap picture = picture(view, view.getWidth(), view.getHeight());
		assertTrue(curveAt(view, picture, 1, 1));
		assertTrue(curveAt(view, picture, -1.5f, 2.25f));
		assertFalse(curveAt(view, picture, 1, 3));

		float originX = view.originX();
		long now = SystemClock.uptimeMillis();
		// Dragging 40 px left and 20 px down moves the origin 40 scaleX right and 20 scaleY up,
		// since the content follows the finger; originY starts at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 120, 0));
		assertEquals(originX + 40 * view.scaleX(), view.originX(), 1e-4);
		assertEquals(20 * view.scaleY(), view.originY(), 1e-4);

		float moved = view.originX();
		// recreate keeps origin and scale through saved state, so the new view starts where the
		// old one was moved.
		controller.recreate();
		PlotView restored = plotView(controller.get());
		assertEquals(moved, restored.originX(), 0);
		assertEquals(view.scaleY(), restored.scaleY(), 0);

		shadowOf(controller.get()).clickMenuItem(R.id.menu_center_origin);
		assertEquals(0, restored.originX(), 0);
		assertEquals(0, restored.originY(), 0);
	}

	private static PlotView plot(String expression) {
		Intent intent = new Intent().putExtra("expression", expression);
		PlotView view = plotView(Robolectric.buildActivity(PlotActivity.class, intent).setup().get());
		InputActivityTest.idle();
		return view;
	}

	@Test
	public void curvesWithMissingValues() {
		PlotView view = plot("x^2=y");
		assertTrue("y has no values: no second curve over x^2", curveAt(view, picture(view, 300, 400), 1, 1));
		// A picture of a different size still draws the curve through (1, 1) at the center-based
		// position.
		assertTrue("resized", curveAt(view, picture(view, 200, 260), 1, 1));
		view = plot("y=sqrt(x)");
		assertTrue("no values left of 0", curveAt(view, picture(view, 300, 400), 4, 2));
	}
}
