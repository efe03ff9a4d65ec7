package nl.miverel.mathstep.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.graphics.ExpressionImage;

/**
 * Shows an Expression as a bitmap and resizes itself to that bitmap. The render area only grows:
 * it is the largest width and height this view has had so far.
 */
public class ExpressionView extends ImageView {
    private Expression displayExp; // The expression on display (either in evaluation form or original form)
    private Expression realExp; // Original expression
    private boolean eval = false;
    private boolean evalClick = false;
    private int maxFontSize = -1;
    private boolean trimNumbers = false;

    private int maxWidth; // The maximum width of the view so far
    private int maxHeight; // The maximum height of the view so far

    public ExpressionView(Context context) {
        super(context);
    }

    public ExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Add a on-click listener that toggles between full form and evaluation
     */
    private void addEvaluateListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener stays attached once added, so clearing evalClick later turns clicks
                // into no-ops.
                if (evalClick) {
                    eval = !eval; // Toggle

                    // Update `displayExp` based on `eval` and update view
                    if (eval) {
                        try {
                            // The numeric result is printed and parsed back so it renders through
                            // the same ExpressionImage path. If evaluating or parsing throws, the
                            // original form is shown but eval stays toggled on.
                            displayExp = Expression.fromString(String.valueOf(realExp.evaluate()));
                        } catch (Exception e) {
                            displayExp = realExp;
                        }
                    } else {
                        displayExp = realExp;
                    }
                    updateView();
                }
            }
        });
    }

    /**
     * Sets whether clicking toggles between full form and evaluation
     */
    public void setEvaluateClick(boolean evalClick) {
        this.evalClick = evalClick;
        if (evalClick) this.addEvaluateListener();
    }

    public void setMaxFontSize(int maxFontSize) {
        this.maxFontSize = maxFontSize;
    }

    public void setTrimNumbers(boolean trimNumbers) {
        this.trimNumbers = trimNumbers;
    }

    /**
     * Updates view on the UI thread so UI does not break
     */
    private void updateView() {
        // The work runs later on the UI thread and reads the fields at that time, so several quick
        // updates all render the latest displayExp.
        post(new Runnable() {
            @Override
            public void run() {
                // Update `maxWidth` and `maxHeight`
                maxWidth = Math.max(maxWidth, getWidth());
                maxHeight = Math.max(maxHeight, getHeight());

                try {
                    ExpressionImage displayEImg = new ExpressionImage(displayExp, trimNumbers);
                    Bitmap img = displayEImg.getImage(maxWidth, maxHeight, maxFontSize);

                    setImageBitmap(img);

                    // Update dimensions of view
                    if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                        params.width = img.getWidth();
                        params.height = img.getHeight();
                        setLayoutParams(params);
                    } else {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                        params.width = img.getWidth();
                        params.height = img.getHeight();
                        setLayoutParams(params);
                    }
                } catch (IllegalArgumentException e) {/* ignore */}
            }
        });
    }

    /**
     * Sets the expression to display and shows it in its original form
     */
    public void setExpression(Expression exp) {
        displayExp = exp;
        realExp = exp;
        // A new expression always starts in its original form, even if the previous one was
        // showing its evaluation.
        eval = false;

        this.updateView();
    }
}
