/*
 * Shows the step-by-step result of one calculation on an expression passed in the intent extras
 * "expression" and "operation". The result comes from one of three places: the saved instance
 * state, a solution already stored in the app database, or a request made through ApiService. In
 * offline mode, the request first waits in the background for the local calculation server to
 * become ready. Whichever source answers, the result lands in the result field and showResult
 * turns its items into views. The options menu offers saving only when the user has donated, a
 * result exists and no saved copy exists yet, so showResult and a save both refresh the menu.
 */
package nl.miverel.mathstep.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.app.MathStepApplication;
import nl.miverel.mathstep.dialogs.OperationDialog;
import nl.miverel.mathstep.helpers.Request;
import nl.miverel.mathstep.helpers.Util;
import nl.miverel.mathstep.models.CalculationResult;
import nl.miverel.mathstep.models.ResultItem;
import nl.miverel.mathstep.models.Solution;
import nl.miverel.mathstep.services.ApiService;
import nl.miverel.mathstep.views.ExpressionView;
import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Expression;

public class SolutionActivity extends SherlockActivity {
	/**
	 * Operation codes read from the "operation" extra and stored with saved solutions; loadResult
	 * maps each one to its ApiService call, and a missing extra means OPERATION_EVALUATE.
	 */
	public static final int OPERATION_EVALUATE = 0;
	public static final int OPERATION_SIMPLIFY = 1;
	public static final int OPERATION_DERIVE = 2;
	public static final int OPERATION_INTEGRATE = 3;
	public static final int OPERATION_LIMIT = 4;
	public static final int OPERATION_SUM = 5;
	public static final int OPERATION_SERIES = 6;
	public static final int OPERATION_SOLVE = 7;

	/**
	 * The request in flight, if any; kept so onPause and a new loadResult can cancel it, and so
	 * onResume can see that a load was cut short.
	 */
	private Request<CalculationResult> calculationRequest;

	/**
	 * Set by a successful request, by a saved solution or from the saved instance state; it stays
	 * null while loading or after an error, which keeps the save menu hidden.
	 */
	private CalculationResult result;

	// UI elements
	private ProgressBar loadingSpinner;
	private LinearLayout resultContainer;
	private TextView errorMessage;
	private ImageView errorIcon;

	// Fetch solutions from db
	private Solution savedSolution = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solution);

		// Load AdView
		if (((MathStepApplication)getApplication()).hasDonated()) {
			((ViewGroup)findViewById(R.id.solution_ad_container)).removeAllViews();
		} else {
			// Users who have donated get the ad container emptied instead, so only the others
			// request an ad.
			AdView adView = (AdView)findViewById(R.id.solution_ad);
			adView.loadAd(new AdRequest());
		}

		// Find views
		loadingSpinner = (ProgressBar) findViewById(R.id.solution_loading_spinner);
		resultContainer = (LinearLayout) findViewById(R.id.solution_result_container);
		errorMessage = (TextView) findViewById(R.id.solution_error_message);
		errorIcon = (ImageView) findViewById(R.id.solution_error_icon);

		// Load or restore result
		if (savedInstanceState != null &&
				savedInstanceState.getSerializable("result") != null) {
			// Restore result
			result = (CalculationResult) savedInstanceState.getSerializable("result");
			// A restored result is shown directly, so a rotation does not send a new request; a
			// null result (saved while still loading or after an error) falls through to
			// loadResult instead.
			showResult();
		} else {
			// Load result from saved solutions or server
			loadResult();
		}

		// Enable up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu. getSavedSolution is checked last, so the database is only
		// queried once the cheaper checks pass.
		if (((MathStepApplication) getApplication()).hasDonated() && result != null &&
				getSavedSolution() == null) {
			getSupportMenuInflater().inflate(R.menu.solution, menu);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Caches the stored solution for this expression and operation. A missing one is not cached,
	 * so each call queries again; that is how the menu refresh after a save finds the new row and
	 * drops the save item.
	 */
	private Solution getSavedSolution() {
		if (savedSolution == null) {
			MathStepApplication app = (MathStepApplication) getApplication();

			savedSolution = app.getDatabase()
					.getSavedSolution(getExpression(), getOperation());
		}

		return savedSolution;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_save) {
			MathStepApplication app = (MathStepApplication) getApplication();

			// Stores the current result items under the same expression and operation that
			// getSavedSolution looks up, so reopening this calculation later finds them.
			app.getDatabase().addSavedSolution(new Solution(getExpression(),
					getOperation(), result.items));

			// Show dialog
			new AlertDialog.Builder(this)
			.setMessage(R.string.input_dialog_save_message)
			.setTitle(R.string.input_dialog_save_title)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();

			// Remove "save" option from menu
			supportInvalidateOptionsMenu();

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// result may be null here; onCreate checks for that before restoring it.
		state.putSerializable("result", result);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A request still running is cancelled when the activity leaves the foreground, and made
		// again in onResume.
		if (calculationRequest != null) {
			calculationRequest.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Still loading, but the request was cancelled in onPause: load again.
		if (calculationRequest != null && calculationRequest.isCancelled()
				&& loadingSpinner.getVisibility() == View.VISIBLE) {
			loadResult();
		}
	}

	private void showResult() {
		// Clearing first lets showResult run again without duplicating rows, and switches the
		// screen from spinner or error to the result list.
		resultContainer.removeAllViews();
		errorIcon.setVisibility(View.GONE);
		errorMessage.setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.GONE);
		resultContainer.setVisibility(View.VISIBLE);

		// Each item's type string picks a layout; an item whose type matches none of the branches
		// below adds no view.
		for (ResultItem item : result.items) {
			if (item.type.equals("header")) {
				// inflate with attachToRoot true returns the container, not the new row, so the
				// added row is fetched as the container's last child.
				getLayoutInflater().inflate(R.layout.solution_header, resultContainer, true);
				((TextView)resultContainer.getChildAt(resultContainer.getChildCount() - 1)
						.findViewById(R.id.solution_header_title))
						.setText(item.text.toUpperCase());
			} else if (item.type.equals("expression")) {
				// Step expressions are centred and parsed without fraction folding, while solution
				// values below are not centred and are parsed with folding.
				resultContainer.addView(createExpressionView(item.text, true, false));
			} else if (item.type.equals("center_text")) {
				getLayoutInflater().inflate(R.layout.solution_center_text, resultContainer, true);

				TextView centerText =
						(TextView) resultContainer.getChildAt(resultContainer.getChildCount() - 1);
				centerText.setText(item.text.toUpperCase());
			} else if (item.type.equals("solution")) {
				getLayoutInflater().inflate(R.layout.solution_solution, resultContainer, true);

				ViewGroup solutionView = (ViewGroup)
						resultContainer.getChildAt(resultContainer.getChildCount() - 1);

				((TextView)solutionView.findViewById(R.id.solution_solution_title))
						.setText(item.text.toUpperCase());

				((LinearLayout)solutionView
						.findViewById(R.id.solution_solution_expression_container))
							.addView(createExpressionView(item.value, false, true), 0);

				TextView hintView = (TextView)solutionView.findViewById(R.id.solution_solution_hint);
				// An empty hint hides the hint view entirely rather than leaving a blank line.
				if (item.hint.length() > 0) {
					hintView.setText(item.hint);
				} else {
					hintView.setVisibility(View.GONE);
				}
			} else if (item.type.equals("seperator")) {
				getLayoutInflater().inflate(R.layout.solution_seperator,
						resultContainer, true);
			}
		}

		// Show options menu again
		supportInvalidateOptionsMenu();
	}

	private View createExpressionView(String expStr, boolean center,
			boolean fractionFolding) {
		ExpressionView expView = new ExpressionView(this);

		expView.setScaleType(ImageView.ScaleType.CENTER);
		expView.setEvaluateClick(true);
		expView.setMaxFontSize((int) Util.dpToPx(getResources(), 40));
		expView.setTrimNumbers(true);

		// Each expression gets a full-width row 80 dp high, with 10 dp above and below and a font
		// size capped at 40 dp.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) Util.dpToPx(getResources(), 80));
		if (center) {
			layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		}

		layout.topMargin = layout.bottomMargin = (int) Util.dpToPx(getResources(), 10);
		expView.setLayoutParams(layout);

		try {
			// A string the parser rejects is logged and the view is still returned without an
			// expression, so the rest of the result is still shown.
			expView.setExpression(Expression.fromString(expStr, fractionFolding));
		} catch (Exception e) {
			Log.e("MathStep",
					"Received unsupported expression from server! ("
							+ expStr + " -> " + e.toString() + ")");
		}

		return expView;
	}

	private void loadResult() {
		final MathStepApplication app = (MathStepApplication) getApplication();

		// A stored solution is shown at once with no request; otherwise offline mode may first
		// need to wait for the local server.
		if (getSavedSolution() == null) {

			if (ApiService.isOffline() && !app.isCalculationServerReady()) {
				// Display dialog and wait for server to become ready
				new AsyncTask<Void, Void, Void>() {

					ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						dialog = ProgressDialog.show(SolutionActivity.this,
								getString(R.string.input_offline_not_ready_title),
								getString(R.string.input_offline_not_ready_message));
					}

					// Loops until the application reports the server as ready or broken; this runs
					// off the UI thread so the progress dialog stays on screen meanwhile.
					@Override
					protected Void doInBackground(Void ... params) {
						while (!app.isCalculationServerReady() && !app.isCalculationServerBroken()) {};
						return null;
					}

					@Override
					protected void onPostExecute(Void x) {
						dialog.dismiss();

						// When the server is ready, loadResult runs again and now takes the
						// request path; when it is broken, a dialog appears whose button closes
						// the activity.
						if (app.isCalculationServerReady()) {
							loadResult();
						} else {
							new AlertDialog.Builder(SolutionActivity.this)
							.setTitle(R.string.input_offline_broken_title)
							.setMessage(R.string.input_offline_broken_message)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create().show();
						}
					}
				}.execute();
			} else {

				// Show loading spinner, hide others
				loadingSpinner.setVisibility(View.VISIBLE);
				resultContainer.setVisibility(View.GONE);
				errorMessage.setVisibility(View.GONE);
				errorIcon.setVisibility(View.GONE);

				// Cancel previous request if still running
				if (calculationRequest != null) {
					// Only one request is tracked, so an older one is cancelled before the field
					// is replaced.
					calculationRequest.cancel();
				}

				// Get API request
				if (getOperation() == OPERATION_EVALUATE) {
					calculationRequest = ApiService.evaluate(getExpression());
				} else if (getOperation() == OPERATION_SIMPLIFY) {
					calculationRequest = ApiService.simplify(getExpression());
				} else if (getOperation() == OPERATION_DERIVE) {
					calculationRequest = ApiService.derive(getExpression());
				} else if (getOperation() == OPERATION_INTEGRATE) {
					calculationRequest = ApiService.integrate(getExpression());
				} else if (getOperation() == OPERATION_LIMIT) {
					calculationRequest = ApiService.limit(getExpression());
				} else if (getOperation() == OPERATION_SUM) {
					calculationRequest = ApiService.sum(getExpression());
				} else if (getOperation() == OPERATION_SERIES) {
					calculationRequest = ApiService.series(getExpression());
				} else if (getOperation() == OPERATION_SOLVE) {
					calculationRequest = ApiService.solve(getExpression());
				}

				// Load asynchronously
				calculationRequest.load(new Request.ResultCallback<CalculationResult>() {

					@Override
					public void onSuccess(CalculationResult result) {
						SolutionActivity.this.result = result;
						showResult();
					}

					@Override
					public void onError(String error) {
						// In offline mode an empty error or "time_out" leads to a restart of the
						// local calculation server, ready for the next attempt.
						if (ApiService.isOffline() && (error.length() == 0 ||
								error.equals("time_out"))) {
							app.restartCalculationServer();
						}

						// Render error
						String translatedError = error;
						// An empty error string becomes the network message and "time_out" becomes
						// the time-out message; any other string is shown as received.
						if (error.length() == 0) {
							translatedError = getString(R.string.error_network);
						} else if (error.equals("time_out")) {
							translatedError = getString(R.string.error_time_out);
						}

						loadingSpinner.setVisibility(View.GONE);
						errorMessage.setVisibility(View.VISIBLE);
						errorMessage.setText(translatedError);
						errorIcon.setVisibility(View.VISIBLE);

					}
				});
			}
		} else {
			// Show saved solution
			result = new CalculationResult();
			// A saved solution only stores the items, so they are wrapped in a new
			// CalculationResult for showResult and for a later instance-state save.
			result.items = getSavedSolution().solution;
			showResult();
		}
	}

	/**
	 * Parses the "expression" extra with fraction folding off and the degrees setting applied. For
	 * any operation other than solving, an equation that OperationDialog.isRealEquation rejects is
	 * cut down to its right side, and its input string to the text after the first "="; for
	 * "y=x^2" that leaves "x^2". Any parse failure returns null.
	 */
	private Expression getExpression() {
		try {
			// Get expression input with no fraction folding and
			// degrees mode according to setting
			Expression exp = Expression.fromString(
					getIntent().getStringExtra("expression"), false,
					SettingsActivity.useDegrees(this));

			// Check if input is an equality
			if (getOperation() != OPERATION_SOLVE && exp.isEquation()
					&& !OperationDialog.isRealEquation(exp)) {

				// Simplify to right side of equality only
				exp = new Expression(((Equality)exp.getTree()).getRight(),
						exp.getInputString().substring(exp.getInputString().indexOf("=") + 1));
			}

			return exp;
		} catch (Exception e) {
			return null;
		}
	}

	private int getOperation() {
		return getIntent().getIntExtra("operation", OPERATION_EVALUATE);
	}
}
