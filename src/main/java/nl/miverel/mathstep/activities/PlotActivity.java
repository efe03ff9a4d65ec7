package nl.miverel.mathstep.activities;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.views.PlotView;
import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.expression.Node;
import nl.miverel.naturalmath.expression.Variable;

public class PlotActivity extends SherlockActivity {

	private PlotView plotView = null;

	/**
	 * Returns the text before the first '='. With no '=' in the string, indexOf gives -1 and
	 * substring throws.
	 */
	private String getEquationLeft(String exp) {
		// Returns part before equal sign
		return exp.substring(0, exp.indexOf("="));
	}

	/**
	 * Returns the text after the first '=', e.g. "y=x^2" gives "x^2". With no '=', indexOf gives
	 * -1, so the whole string is returned.
	 */
	private String getEquationRight(String exp) {
		// Returns part after equal sign
		return exp.substring(exp.indexOf("=") + 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup plot view with intent extra
		plotView = new PlotView(this);
		// A failure in parsing or restoring is only logged. The view is still set as content,
		// possibly with nothing added.
		try {
			String expStr = getIntent().getStringExtra("expression");
			Expression exp = Expression.fromString(expStr);

			if (exp.getTree() instanceof Equality) {
				// Get left and right side of equality tree
				Node left = ((Equality)exp.getTree()).getLeft();
				Node right = ((Equality)exp.getTree()).getRight();

				// Check if equality can be represented in function mode
				// (ie if left side is just y)
				if (left instanceof Variable
						&& ((Variable)left).getName().equals("y")) {
					// Function mode
					plotView.addExpression(new Expression(right,
							getEquationRight(expStr)));
				} else {
					// Unknown equality mode
					plotView.addExpression(new Expression(left,
							getEquationLeft(expStr)));
					// Any other equality draws each side as its own expression, e.g. "x^2=2x" adds
					// "x^2" and "2x".
					plotView.addExpression(new Expression(right,
							getEquationRight(expStr)));
				}
			} else {
				// Not an equality, so add expression as-is
				plotView.addExpression(exp);
			}

			// Restore previous instance state
			if (savedInstanceState != null) {
				// Runs after the expressions are added, so the restored state applies to a view
				// that already holds them.
				plotView.restoreState(savedInstanceState);
			}
		} catch (Exception e) {
			// Display error
			Log.e("PlotView", "Failed to create renderer for given expression!");
		}

		setContentView(plotView);

		// Enable up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.plot, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_center_origin) {
			plotView.reset();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save plotview state
		plotView.saveState(outState);
	}
}
