package nl.miverel.mathstep.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import nl.miverel.mathstep.helpers.Util;
import nl.miverel.naturalmath.expression.Expression;

/**
 * Plots expressions of x. The origin is the plot point shown at the screen centre, and the scale
 * is plot units per screen pixel on each axis.
 */
public class PlotView extends View {
    /* Paints */
    private Paint axesPaint;
    private Paint gridPaint;
    private Paint darkGridPaint;
    private Paint linePaint;
    private Paint textPaint;
    private Paint legendPaint;

    /**
     * This holds samples + 1 values, so both the left and right screen edges are sampled.
     */
    private float[] points; // Precalculated values of the expression at each sample
    private float[] lines; // Pairs of calculated points to be drawn with `drawLines`
    private int samples; // Number of segments the curve is split into

    private ArrayList<Expression> exps;

    private Rect textBounds = new Rect();

    /* Touch stuff */
    private Point originStart = new Point(0, 0); // Origin on down
    private Point scaleStart = new Point(0, 0); // Scale on down (for multitouch)
    private Point touchStart0 = new Point(0, 0); // Touch point on down
    private Point touchStart1 = new Point(0, 0); // Touch point on down
    private Point touchCenter = new Point(0, 0); // Average touch point
    private boolean multiTouch = false;

    /**
     * Colours cycle, so the third expression reuses the first colour.
     */
    private static final int[] lineColors = {
            Color.argb(200, 156, 201, 23),
            Color.argb(200, 240, 49, 49),
    };

    /* The origin of the graph in plot space */
    private Point origin;
    private Point scale;
    private Point defaultScale;
    private Point gridDistance;
    private Point size;

    /**
     * Default constructor
     */
    public PlotView(Context context) {
        super(context);

        exps = new ArrayList<Expression>();

        origin = new Point(0.5f, 0.0f);
        // The default is 0.05 plot units per dp, so one unit spans 20dp. At a density of 2 that is
        // 0.025 units per pixel, and a 400px wide view shows 10 units.
        defaultScale = new Point(0.05f / Util.dpToPx(this.getResources(), 1), 0.05f / Util.dpToPx(this.getResources(), 1));
        gridDistance = new Point(1, 1);

        // gridDistance must already exist here, because setScale writes into it.
        this.setScale(defaultScale.x, defaultScale.y);
    }

    /**
     * Adds an expression to the plot. Note that you'll have to notify changes in the parent view yourself.
     */
    public void addExpression(Expression exp) {
        exps.add(exp);
    }

    /**
     * Resets the scene
     */
    public void reset() {
        this.setOrigin(0.0f, 0.0f);
        this.setScale(defaultScale.x, defaultScale.y);
    }

    /**
     * Sets x/y value of origin
     */
    public void setOrigin(float x, float y) {
        origin.x = x;
        origin.y = y;
        this.invalidate();
    }

    /**
     * Get x value of origin
     */
    public float originX() {
        return origin.x;
    }

    /**
     * Get y value of origin
     */
    public float originY() {
        return origin.y;
    }

    /**
     * Sets x/y scale (plot-units per screen-pixel)
     */
    public void setScale(float x, float y) {
        // The constructor calls setScale before scale has been created.
        if (scale == null)
            scale = new Point(0, 0);

        scale.x = x;
        scale.y = y;
        // The grid step is the scale ratio to the default rounded up to a power of two. A ratio of
        // 3 gives log2 ≈ 1.58, ceil 2, a step of 4. A ratio of 0.3 gives ceil(-1.74) = -1, a step
        // of 0.5. Grid lines therefore stay 20 to 40dp apart.
        gridDistance.x = (float) Math.pow(2, Math.ceil(Math.log(scale.x / defaultScale.x) / Math.log(2)));
        gridDistance.y = (float) Math.pow(2, Math.ceil(Math.log(scale.y / defaultScale.y) / Math.log(2)));

        this.invalidate();
    }

    /**
     * Get x scale value (plot-units per screen-pixel)
     */
    public float scaleX() {
        return scale.x;
    }

    /**
     * Get y scale value (plot-units per screen-pixel)
     */
    public float scaleY() {
        return scale.y;
    }

    /**
     * Converts an x-coordinate in plot-space to an x-coordinate in screen-space
     */
    private float plotToScreenX(float x) {
        // Screen y grows downward, so the y conversions subtract in the opposite order to x.
        return (size.x / 2.0f) + ((x - origin.x) / scale.x);
    }

    /**
     * Converts a y-coordinate in plot-space to a y-coordinate in screen-space
     */
    private float plotToScreenY(float y) {
        return (size.y / 2.0f) + ((origin.y - y) / scale.y);
    }

    /**
     * Converts an x-coordinate in screen-space to an x-coordinate in plot-space
     */
    private float screenToPlotX(float x) {
        return ((x - (size.x / 2.0f)) * scale.x) + origin.x;
    }

    /**
     * Converts a y-coordinate in screen-space to a y-coordinate in plot-space
     */
    private float screenToPlotY(float y) {
        return origin.y - ((y - (size.y / 2.0f)) * scale.y);
    }

    /**
     * Initialize paint objects for axes, lines, text etc.
     */
    private void initPaint() {
        axesPaint = new Paint();
        axesPaint.setColor(Color.BLACK);
        axesPaint.setStrokeWidth(Util.dpToPx(getResources(), 1));

        gridPaint = new Paint();
        gridPaint.setColor(Color.rgb(235,235,235));
        gridPaint.setStrokeWidth(Util.dpToPx(getResources(), 1));

        darkGridPaint = new Paint();
        darkGridPaint.setColor(Color.rgb(205,205,205));
        darkGridPaint.setStrokeWidth(Util.dpToPx(getResources(), 1));

        linePaint = new Paint();
        linePaint.setStrokeWidth(Util.dpToPx(getResources(), 3));
        linePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(Util.dpToPx(getResources(), 14));
        textPaint.setAntiAlias(true);

        legendPaint = new Paint();
        legendPaint.setColor(Color.BLACK);
        legendPaint.setTypeface(Typeface.DEFAULT_BOLD);
        legendPaint.setTextSize(Util.dpToPx(getResources(), 18));
        legendPaint.setAntiAlias(true);
    }

    private String axisNumberStr(float n) {
        // Whole values print without a decimal, so 2.0 becomes "2" while 0.5 stays "0.5".
        return (float) Math.floor(n) == n ? String.valueOf((int) n) : String.valueOf(n);
    }

    /**
     * Draws the plot
     */
    @Override
    public void onDraw(Canvas cv) {
        /* Initialize cache */
        if (size == null) {
            // The sample buffers and the paints are made on the first draw.
            size = new Point(cv.getWidth(), cv.getHeight());
            samples = 100;
            points = new float[samples + 1];
            lines = new float[(samples+1) * 4];

            initPaint();
        }
        // The size follows the canvas, so a resized view is drawn at its new size.
        size.x = cv.getWidth();
        size.y = cv.getHeight();

        cv.drawARGB(0xff, 0xff, 0xff, 0xff);

        // Draw grid and axis numbers

        float x0 = (float) Math.floor(screenToPlotX(0) / gridDistance.x) * gridDistance.x;
        float x1 = (float) Math.ceil(screenToPlotX(size.x) / gridDistance.x) * gridDistance.x;

        // X-axis labels sit 16dp below the axis, but are clamped to stay at least 16dp from the
        // top and 5dp from the bottom.
        float numbersHeight = plotToScreenY(0) + Util.dpToPx(this.getResources(), 16);
        if (numbersHeight < Util.dpToPx(this.getResources(), 16)) numbersHeight = Util.dpToPx(this.getResources(), 16);
        else if (numbersHeight > size.y - Util.dpToPx(this.getResources(), 5))
            numbersHeight = size.y - Util.dpToPx(this.getResources(), 5);

        for (float x = x0; x <= x1; x += gridDistance.x) {
            // Only even multiples of the step are darker and labelled. Rounding absorbs float
            // drift from the repeated addition.
            boolean darker = Math.abs(Math.round(x / gridDistance.x)) % 2 == 0;

            cv.drawLine(plotToScreenX(x), 0, plotToScreenX(x), size.y, darker ? darkGridPaint : gridPaint);

            // The zero label is skipped here. The tolerance catches a near-zero x produced by
            // accumulated float error.
            if (darker && (x >= 0.0001f || x <= -0.0001f)) { // If possible, draw axis numbers
                String str = axisNumberStr(x);
                textPaint.getTextBounds(str, 0, str.length(), textBounds);

                cv.drawText(axisNumberStr(x), plotToScreenX(x) - textBounds.right / 2, numbersHeight, textPaint);
            }
        }

        float y1 = (float) Math.ceil(screenToPlotY(0) / gridDistance.y) * gridDistance.y;
        float y0 = (float) Math.floor(screenToPlotY(size.y) / gridDistance.y) * gridDistance.y;

        for (float y = y1; y >= y0; y -= gridDistance.y) {
            boolean darker = Math.abs(Math.round(y / gridDistance.y)) % 2 == 0;

            cv.drawLine(0, plotToScreenY(y), size.x, plotToScreenY(y), darker ? darkGridPaint : gridPaint);

            if (darker) { // If possible, draw axis numbers
                String str = axisNumberStr(y);
                textPaint.getTextBounds(str, 0, str.length(), textBounds);

                // Y labels end 5dp left of the y-axis and are clamped to stay on screen.
                float numbersWidth = plotToScreenX(0) - Util.dpToPx(this.getResources(), 5) - textBounds.right;
                if (numbersWidth < Util.dpToPx(this.getResources(), 5)) numbersWidth = Util.dpToPx(this.getResources(), 5);
                else if (numbersWidth > size.x - Util.dpToPx(this.getResources(), 5) - textBounds.right)
                    numbersWidth = size.x - Util.dpToPx(this.getResources(), 5) - textBounds.right;

                // The zero label is placed 16dp lower so it sits under the x-axis instead of on
                // it.
                if (y >= 0.0001f || y <= -0.0001f)
                    cv.drawText(axisNumberStr(y), numbersWidth, plotToScreenY(y) + Util.dpToPx(this.getResources(), 5), textPaint);
                else
                    cv.drawText(axisNumberStr(y), numbersWidth, plotToScreenY(y) + Util.dpToPx(this.getResources(), 16), textPaint);
            }
        }

        // Draw axes

        cv.drawLine(0, plotToScreenY(0), size.x, plotToScreenY(0), axesPaint); // center horizontal line
        cv.drawLine(plotToScreenX(0), 0, plotToScreenX(0), size.y, axesPaint); // center vertical line

        // Draw expression

        if (exps.size() > 0) {
            for (int i = 0; i < exps.size(); i++) {
                Expression exp = exps.get(i);

                linePaint.setColor(lineColors[i % lineColors.length]);

                // points is shared across expressions and frames, so it starts empty (NaN) for
                // each: if evaluation throws partway, the later samples are left out.
                Arrays.fill(points, Float.NaN);
                try {
                    for (int j = 0; j <= samples; j++) {
                        // Precalculate values for user's Expression
                        float x = screenToPlotX((float) j / (float) samples * size.x);
                        points[j] = (float) exp.evaluate(x);
                    }
                } catch (Exception e) {
                    /* If no values could be calculated, allow the user to continue anyway (so the axes can be seen) */
                }

                // Transform values from plot-space to screen-space
                int segments = 0;
                for (int j = 0; j < samples; j++) {
                    // Segment j joins sample j to sample j+1 as four floats: x0, y0, x1, y1. One
                    // with a missing value (NaN or infinite, and so is their sum) is left out, as
                    // a single such point keeps drawLines from drawing anything.
                    float startY = plotToScreenY(points[j]);
                    float endY = plotToScreenY(points[j + 1]);
                    if (Float.isNaN(startY + endY) || Float.isInfinite(startY + endY))
                        continue;
                    lines[segments * 4 + 0] = (float) j / (float) samples * size.x;
                    lines[segments * 4 + 1] = startY;
                    lines[segments * 4 + 2] = (float) (j + 1) / (float) samples * size.x;
                    lines[segments * 4 + 3] = endY;
                    segments++;
                }

                // Draw expression
                cv.drawLines(lines, 0, segments * 4, linePaint);

                // Draw legend
                legendPaint.setColor(lineColors[i % lineColors.length]);
                // Legend rows stack upward from 20dp above the bottom, 24dp per expression.
                float yPos = size.y - Util.dpToPx(this.getResources(), 20) - i * Util.dpToPx(this.getResources(), 24);
                cv.drawLine(Util.dpToPx(this.getResources(), 12), yPos, Util.dpToPx(this.getResources(), 30), yPos, linePaint);
                cv.drawText(exp.getInputString(), Util.dpToPx(this.getResources(), 38), yPos + Util.dpToPx(this.getResources(), 4), legendPaint);
            }
        }
    }

    /**
     * Saves the current origin and first touch point as the start of a gesture
     */
    private void flushTouchStart(final MotionEvent ev) {
        // Gestures are applied as offsets from this baseline, not incrementally, so the origin
        // tracks the finger without drift.
        originStart.x = origin.x;
        originStart.y = origin.y;
        touchStart0.x = ev.getX(0);
        touchStart0.y = ev.getY(0); }

    /**
     * Handles scrolling and zooming
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!multiTouch) {
                    // Move the graph
                    setOrigin(originStart.x + (touchStart0.x - ev.getX()) * scale.x, originStart.y - (touchStart0.y - ev.getY()) * scale.y);
                } else {
                    // Move and zoom the graph
                    float touchAverageX = (ev.getX(0) + ev.getX(1)) / 2;
                    float touchAverageY = (ev.getY(0) + ev.getY(1)) / 2;
                    // Two-finger panning follows the movement of the midpoint between the fingers.
                    setOrigin(originStart.x + (touchCenter.x - touchAverageX) * scale.x, originStart.y - (touchCenter.y - touchAverageY) * scale.y);

                    final float dist0 = Point.distance(touchStart0.x, touchStart0.y, touchStart1.x, touchStart1.y);
                    final float dist = Point.distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));

                    // Scale shrinks as the fingers spread. Doubling the finger distance halves
                    // plot units per pixel, which zooms in 2x.
                    setScale(scaleStart.x * (dist0 / dist), scaleStart.y * (dist0 / dist));
                }
                break;
            case MotionEvent.ACTION_DOWN:
                flushTouchStart(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;

                // Reset gesture start
                flushTouchStart(ev);

                // Save extra touch event
                touchStart1.x = ev.getX(1);
                touchStart1.y = ev.getY(1);

                touchCenter.x = (ev.getX(0) + ev.getX(1)) / 2;
                touchCenter.y = (ev.getY(0) + ev.getY(1)) / 2;

                // Save current scale
                scaleStart.x = scale.x;
                scaleStart.y = scale.y;

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The gesture restarts as a single-finger drag from the remaining pointer, so the
                // plot does not jump.
                multiTouch = false;

                // Reset gesture start
                flushTouchStart(ev);

                // Update touchStart0
                if (ev.getActionIndex() == 0) {
                    // The first pointer was lifted, so continue from the remaining one

                    touchStart0.x = ev.getX(1);
                    touchStart0.y = ev.getY(1);
                }

                break;
        }
        // Consuming every event keeps MOVE and POINTER events coming to this view.
        return true;
    }

    /**
     * Saves origin and scale to the bundle
     */
    public void saveState(Bundle bundle) {
        // These keys must match restoreState, which expects both arrays to be present.
        bundle.putFloatArray("origin", new float[]{ origin.x, origin.y });
        bundle.putFloatArray("scale", new float[]{ scale.x, scale.y });
    }

    /**
     * Restores origin and scale from the bundle
     */
    public void restoreState(Bundle bundle) {
        float[] bOrigin = bundle.getFloatArray("origin");
        float[] bScale = bundle.getFloatArray("scale");

        this.setOrigin(bOrigin[0], bOrigin[1]);
        this.setScale(bScale[0], bScale[1]);
    }

    /* Simple float point */
    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public static float distance(float ax, float ay, float bx, float by) {
            return (float) Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        }
    }
}
