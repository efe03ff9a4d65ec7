package nl.miverel.mathstep.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.math.BigDecimal;
import java.util.Stack;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.app.MathStepApplication;
import nl.miverel.mathstep.dialogs.OperationDialog;
import nl.miverel.mathstep.fragments.BasicKeyboardFragment;
import nl.miverel.mathstep.fragments.ExtraKeyboardFragment;
import nl.miverel.mathstep.fragments.FunctionKeyboardFragment;
import nl.miverel.mathstep.fragments.KeyboardFragment;
import nl.miverel.mathstep.helpers.InputState;
import nl.miverel.mathstep.helpers.Util;
import nl.miverel.mathstep.services.ApiService;
import nl.miverel.mathstep.util.IabHelper;
import nl.miverel.mathstep.util.IabResult;
import nl.miverel.mathstep.util.Inventory;
import nl.miverel.mathstep.util.Purchase;
import nl.miverel.mathstep.views.ExpressionView;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.lex.LexerException;
import nl.miverel.naturalmath.parse.ParserException;

/**
 * MathStep's principle activity: provide the main functionality of inputting
 * mathematical formulas and operating on them.
 * 
 */
public class InputActivity extends SherlockFragmentActivity {	
	private static final int MENU_DONATE = 1001;
	private static final int MENU_SOLUTIONS = 1002;
	/**
	 * Must equal the request code passed to launchPurchaseFlow, which is MENU_DONATE.
	 */
	private static final int DONATE_REQUEST = 1001;
	
	private static final int PAGE_BASIC = 0;
	private static final int PAGE_FUNCTIONS = 1;
	private static final int PAGE_EXTRA = 2;

	private ViewPager keyboardContainer;
	
	private Button[] tabButtons;
	private Button tabButtonCurrent;
	
	private ExpressionView exprView;
	
	/**
	 * Undo history of the input. The bottom entry is always the empty state with cursor 0, every
	 * keystroke pushes a new state, and delete pops one, so a size above 1 means something has
	 * been entered.
	 */
	private Stack<InputState> expressionStack = new Stack<InputState>();
	
	// Add initial input state
	{
		// Seeds the bottom state; onCreate replaces the whole stack when a saved state exists.
		expressionStack.add(new InputState("", 0));
	}
	
	private IabHelper billingHelper;
	
	// Called on in-app billing initialize event
	private IabHelper.OnIabSetupFinishedListener billingSetupListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (result.isFailure()) {
				Log.e("MathStep", "In-app billing init failed!");
			} else {
				// Init successful: listen for donation
				billingHelper.queryInventoryAsync(billingInventoryListener);
			}	
		}
	};
	
	// Called on in-app billing inventory query event
	private IabHelper.QueryInventoryFinishedListener billingInventoryListener = new IabHelper.QueryInventoryFinishedListener() {			
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				Log.e("MathStep", "Failed to retrieve purchases!");
			} else {
				// Check if donation has been given
				if (inv.hasPurchase("donation")) {
					// Store donation in the application class
					((MathStepApplication) getApplication()).registerDonation();
					Log.d("MathStep", "Donation registered.");
				} else {
					((MathStepApplication) getApplication()).unregisterDonation();
					Log.d("MathStep", "No donation registered.");
				}
			}
			// Make sure the action menu is updated
			supportInvalidateOptionsMenu();
		}
	};
	
	// Called on in-app billing purchase finish event
	private IabHelper.OnIabPurchaseFinishedListener billingPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				// Donation did not go through; let the user know
				Log.e("MathStep", "Donation failed!");
				
				new AlertDialog.Builder(InputActivity.this)
					.setMessage(R.string.input_dialog_donate_error_message)
					.setTitle(R.string.input_dialog_donate_error_title)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						
					}).create().show();
				
			} else if (info.getSku().equals("donation")) {
				// Donation successful! Make the user feel great
				Log.d("MathStep", "Donation successful!");
				
				// Store donation in the application class
				((MathStepApplication) getApplication()).registerDonation();
				// Also update menu
				supportInvalidateOptionsMenu();
				
				new AlertDialog.Builder(InputActivity.this)
					.setMessage(R.string.input_dialog_donate_success_message)
					.setTitle(R.string.input_dialog_donate_success_title)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();						
						}
						
					}).create().show();
			}
		}
	};
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		
		setupTabs();
		
		// Load expression from saved state if possible
		if (savedInstanceState != null) {
			// These are parallel arrays written by onSaveInstanceState, bottom of the stack first,
			// so pushing them in index order rebuilds the same stack.
			String[] stack = savedInstanceState.getStringArray("expressionStack");
			int[] cursor = savedInstanceState.getIntArray("cursorStack");
			
			expressionStack.clear();
			
			for (int i = 0; i < stack.length; i++) {
				expressionStack.push(new InputState(stack[i], cursor[i]));
			}
		}
		
		exprView = (ExpressionView) findViewById(R.id.input_expression_display);
		// Show the current (possibly restored) expression
		updateExpressionPreview();
		
		showChangelog();
		
		// Init billing manager
		initBilling();
		
		// Offline initialization
		initOfflineCalc(savedInstanceState == null);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Make sure we don't leak
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		// Cleared after dispose so a second onDestroy does not dispose twice.
		billingHelper = null;
	}
	
	// Private method to init billing
	private void initBilling() {
		billingHelper = new IabHelper(InputActivity.this, Util.getKey());
		// Setup is asynchronous; the inventory query only starts from billingSetupListener once
		// setup succeeds.
		billingHelper.startSetup(billingSetupListener);
	}
	
	private void registerOfflineComplete(boolean enabled) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Marks the prompt as answered whatever the outcome; "Not now" and installFailure never
		// reach here, so the prompt returns on the next fresh start.
		prefsEdit.putBoolean("offlineInitComplete", true);
		prefsEdit.putBoolean("offlineCalculations", enabled);
		prefsEdit.commit();
		ApiService.setOfflineCalculations(enabled);
	}
	
	private void initOfflineCalc(final boolean freshStart) {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The flag is applied from preferences before any prompt, so ApiService starts in the last
		// recorded mode.
		ApiService.setOfflineCalculations(prefs.getBoolean("offlineCalculations", false));
		
		// freshStart is true only without a saved state, so the offline prompt is shown
		// only then and only until a choice has been recorded; otherwise the server is started if
		// offline calculations were enabled.
		if (prefs.getBoolean("offlineInitComplete", false) || !freshStart) {
			if (prefs.getBoolean("offlineCalculations", false)) {
				((MathStepApplication) getApplication()).startCalculationServer();
			}
			return;
		}
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_install_offline_title)
			.setMessage(R.string.app_install_offline)
			.setCancelable(false)
			.setPositiveButton(R.string.app_install_offline_install, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Start the offline setup
					((MathStepApplication) getApplication()).installOffline(InputActivity.this,
						new MathStepApplication.InstallCallback() {
							@Override
							public void installTestFailure() {
								// Unsuccessful installation; save unsuccessful offline preference
								registerOfflineComplete(false);
							}
							
							@Override
							public void installSuccessful() {
								// Successful installation; save successful offline preference
								registerOfflineComplete(true);
								((MathStepApplication) getApplication()).startCalculationServer();
							}
							
							@Override
							public void installFailure() {
							}
						});
				}
				
			}).setNeutralButton(R.string.app_install_offline_not_now, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				
			}).setNegativeButton(R.string.app_install_offline_never, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					registerOfflineComplete(false);
				}
				
			}).create().show();
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// launchPurchaseFlow is started with MENU_DONATE as its request code, which has the same
		// value (1001) as DONATE_REQUEST; the two must stay equal or the purchase result never
		// reaches billingHelper.
		if (request == DONATE_REQUEST) {
			// Handle response to donation
			billingHelper.handleActivityResult(request, result, data);
		} else {
			// Handle other responses
			super.onActivityResult(request, result, data);
		}
	}
	
	// Show changelog after update
	private void showChangelog() {
		// Get shared preferences and package information
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int lastViewed, currVersion;
		
		try {
			// If the version cannot be read, nothing is stored and no changelog is shown.
			currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return;
		}
		// Defaulting to the current version means a first install stores the version without
		// showing the changelog.
		lastViewed = prefs.getInt("lastViewedChangelog", currVersion);
		
		// Check if the app has been updated since we last checked
		if (lastViewed < currVersion) {
			// App updated since we last checked
			AlertDialog.Builder builder = new AlertDialog.Builder(InputActivity.this);
			builder.setMessage(R.string.app_changelog);
			builder.setTitle(R.string.app_changelog_title);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			});
			builder.create().show();
		}
		
		// Store current version in shared preferences
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putInt("lastViewedChangelog", currVersion);
		prefsEdit.commit();
	}
	
	// Setup tabs
	private void setupTabs() {
		tabButtons = new Button[4];
		tabButtons[PAGE_BASIC] = (Button) findViewById(R.id.input_tab_button_basic);
		tabButtons[PAGE_FUNCTIONS] = (Button) findViewById(R.id.input_tab_button_functions);
		tabButtons[PAGE_EXTRA] = (Button) findViewById(R.id.input_tab_button_extra);
		tabButtonCurrent = tabButtons[PAGE_BASIC];
		
		keyboardContainer = (ViewPager) findViewById(R.id.input_keyboard_container);
		
		keyboardContainer.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {			
			@Override
			public int getCount() {
				// Must match the three PAGE_ constants; any other index would make getItem return
				// null.
				return 3;
			}
			
			@Override
			public Fragment getItem(int index) {	
				KeyboardFragment res = null;
				
				// Select the correct keyboard based upon index
				switch (index) {
					case PAGE_BASIC:
						res = new BasicKeyboardFragment();
						break;
					case PAGE_FUNCTIONS:
						res = new FunctionKeyboardFragment();
						break;
					case PAGE_EXTRA:
						res = new ExtraKeyboardFragment();
						break;
				}
				
				return res;
			}
		});
		
		keyboardContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// No scrolling effects required
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int type) {
				// Update selected tab
				tabButtonCurrent.setBackgroundResource(R.drawable.dark_button_background);
				// The page index equals the PAGE_ constant, which is also the index into
				// tabButtons.
				tabButtons[type].setBackgroundResource(R.drawable.selected_tab_background);
				
				tabButtonCurrent = tabButtons[type];
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		tabButtons[PAGE_BASIC].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyboardContainer.setCurrentItem(PAGE_BASIC);
			}
		});
		
		tabButtons[PAGE_FUNCTIONS].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyboardContainer.setCurrentItem(PAGE_FUNCTIONS);
			}
		});
		
		tabButtons[PAGE_EXTRA].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyboardContainer.setCurrentItem(PAGE_EXTRA);
			}
		});
		
		ImageButton delete = (ImageButton) findViewById(R.id.input_button_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// Prevent going back so far that the expression stack is empty
				if (expressionStack.size() > 1) {
					// Go back one input
					expressionStack.pop();
					
					updateExpressionPreview();
				}
			}
		});
		
		delete.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Clear the entire math expression in a long press
				clearExpression();
				
				return true;
			}
		});
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stack.get(0) is the bottom, so both arrays run bottom to top; onCreate relies on that
		// order and on both having the same length.
		String[] expressionArray = new String[expressionStack.size()];
		int[] cursorArray = new int[expressionStack.size()];
		
		for (int i = 0; i < expressionArray.length; i++) {
			expressionArray[i] = expressionStack.get(i).getExpression();
			cursorArray[i] = expressionStack.get(i).getCursorPos();
		}
		
		// Save expression to auto-reload if the UI is reloaded
		outState.putStringArray("expressionStack", expressionArray);
		outState.putIntArray("cursorStack", cursorArray);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.input, menu);
		
		// Only one of the two items is added; the menu is rebuilt through
		// supportInvalidateOptionsMenu when the donation state changes.
		if (((MathStepApplication) getApplication()).hasDonated()) {
			// Add solutions menu item
			menu.add(0, MENU_SOLUTIONS, 0, R.string.menu_solutions);
		} else {
			// Add donate menu item
			menu.add(0, MENU_DONATE, 0, R.string.menu_donate);
		}
		
		return true;
	}
	
	private void clearExpression() {
		expressionStack.clear();
		// Re-seeds the empty bottom state so the stack is never left empty.
		expressionStack.push(new InputState("", 0));
		
		updateExpressionPreview();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		Expression expr;
		
		switch (item.getItemId()) {
			// Donate: enable donateware
			case MENU_DONATE:
				new AlertDialog.Builder(this)
					.setTitle(R.string.input_dialog_donate_title)
					.setMessage(R.string.input_dialog_donate_message)
					.setPositiveButton(R.string.input_dialog_donate_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Launch purchase flow, send to google play
							billingHelper.launchPurchaseFlow(InputActivity.this, "donation", MENU_DONATE,
									billingPurchaseListener);
						}
						
					})
					.setNegativeButton(R.string.input_dialog_donate_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						
					})
					.create()
					.show();
				
				return true;
			
			// Start solution activity
			case MENU_SOLUTIONS:
				startActivity(new Intent(InputActivity.this, SolutionsActivity.class));
				return true;
				
			// Finished authoring math expression; let's solve
			case R.id.menu_done:
				// Check to make sure a valid expression exists: the InputExpression stack should
				// have more than just the initial state
				if (expressionStack.size() > 1) {
					boolean liberalAllow = false;
					
					// Check if current expression can be edited
					try {
						// A constant that is not an equation goes straight to evaluate; otherwise
						// a plottable expression opens the operation dialog and anything else goes
						// to solve.
						expr = Expression.fromString(expressionStack.lastElement().getExpression());
						
						if (expr.isConstant() && !expr.isEquation())
							liberalAllow = true;
					} catch (Exception e) {
						// Incorrectly formatted expression
						showIncompleteExpressionDialog();
						return false;
					}
					
					// Checked before either branch, so nothing is started for an expression
					// without operations.
					if (!OperationDialog.hasOperations(expressionStack.lastElement().getExpression())) {
						showNoOperationsDialog();
						return false;
					}
					
					// Allow evaluate if liberalAllow is true
					if (liberalAllow) {
						// Start solutions activity with the evaluate operation
						i = new Intent(InputActivity.this, SolutionActivity.class);
						i.putExtra("expression", expressionStack.lastElement().getExpression());
						i.putExtra("operation", SolutionActivity.OPERATION_EVALUATE);
						
						startActivity(i);
					} else {
						// Check if the current expression can be plotted
						if (OperationDialog.supportsPlot(expr)) {
							// Open operation dialog
							OperationDialog dialog = new OperationDialog();
							Bundle arguments = new Bundle();
							arguments.putString("expression", expressionStack.lastElement().getExpression());
							
							dialog.setArguments(arguments);
							dialog.show(getSupportFragmentManager(), "operation_dialog");
						} else {
							// Only allow solving
							i = new Intent(InputActivity.this, SolutionActivity.class);
							i.putExtra("expression", expressionStack.lastElement().getExpression());
							i.putExtra("operation", SolutionActivity.OPERATION_SOLVE);
							
							startActivity(i);
						}
					}
				}
				// Also returned when only the empty bottom state exists, in which case nothing
				// happens.
				return true;
			
			// Evaluate current step in math expression
			case R.id.menu_eval:
				if (expressionStack.size() > 1) {
					// Check if current expression is valid
					try {
						expr = Expression.fromString(expressionStack.lastElement().getExpression());
						
						// Only expressions without variables can be evaluated in place.
						if (!expr.isConstant()) {
							// Expression contains variables
							showIncompleteExpressionDialog();
							return false;
						}
						
						// Evaluate expression like a calculator
						double res = expr.evaluate();
						// Round values very close to zero down to zero
						if (Math.abs(res) < 1e-07)
							res = 0;
						
						// BigDecimal.valueOf throws NumberFormatException for NaN or infinite
						// results, which lands in the catch below. toPlainString avoids exponent
						// notation: 1.5E-5 becomes "0.000015".
						String str = BigDecimal.valueOf(res).toPlainString();
						
						// Integer only evaluate special case
						if (Math.floor(res) == res)
							str = String.valueOf((long) res);
						
						// Clear stack
						clearExpression();
						
						// Non-pretty approach to splitting up the string
						for (int c = 0; c < str.length(); c++) {
							// One state per character, so delete removes the result one character
							// at a time: "12" gives "1" (cursor 1), then "12" (cursor 2).
							expressionStack.push(new InputState(str.substring(0, c + 1), c + 1));
						}
						
						// Update math preview
						updateExpressionPreview();
					} catch (Exception e) {
						showIncompleteExpressionDialog();
						
						return false;
					}
				}
				
				return true;
				
			// Clear entire math expression
			case R.id.menu_clear:
				clearExpression();
				
				return true;
				
			// Copy latex representation to clipboard
			case R.id.menu_copy_latex:
				try {
					expr = Expression.fromString(expressionStack.lastElement().getExpression());
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					
					clipboard.setText(expr.toLatex());
					
					Toast.makeText(this, R.string.toast_clipboard, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					showIncompleteExpressionDialog();
					return false;
				}
				
				return true;
				
			// Settings dialog
			case R.id.menu_settings:
				i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				
				return true;
			
			// Need help?
			case R.id.menu_help:
				i = new Intent(this, HelpActivity.class);
				startActivity(i);
				
				return true;
			
			// About screen
			case R.id.menu_about:
				i = new Intent(this, AboutActivity.class);
				startActivity(i);
				
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void showNoOperationsDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.input_dialog_no_operations_title)
			.setMessage(R.string.input_dialog_no_operations_message)
			.setPositiveButton("Ok", null)
			.create()
			.show();	
	}
	
	private void showIncompleteExpressionDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.input_dialog_incomplete_title)
			.setMessage(R.string.input_dialog_incomplete_message)
			.setPositiveButton("Ok", null)
			.create()
			.show();
	}
	
	// Short cuts
	public static final int FLAG_NUMBER = 1;
	public static final int FLAG_IDENTIFIER = 2;
	public static final int FLAG_OPEN_PARENTHESIS = 4;
	
	/**
	 * Only lowercase a to z count, for the implicit multiplication and power rules below.
	 */
	private boolean isIdentifierChar(char c) {
		return c >= 'a' && c <= 'z';
	}
	
	/**
	 * flags is a bit mask of the FLAG_ values and may combine them, e.g. FLAG_IDENTIFIER |
	 * FLAG_OPEN_PARENTHESIS for a function name.
	 */
	public View.OnClickListener getInputClickListener(final String s, final int flags) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if ((flags & FLAG_OPEN_PARENTHESIS) != 0) {
					
					String prefix = "";
					// Make sure multiplication is automatically appended to identifiers
					if ((flags & FLAG_IDENTIFIER) != 0 && isIdentifierChar(expressionStack.lastElement().lookBack()))
						prefix = "*";
					
					// Inserts the name with an empty pair of parentheses and a "*" in front when
					// it directly follows a letter, e.g. "x" then "sin" gives "x*sin()".
					InputState state = expressionStack.lastElement().stateFromInsert(prefix + s + "()");
					// Steps back over the ")" so the cursor sits inside the parentheses.
					state.moveCursor(-1);
					
					// Func(<Cursor>)
					expressionStack.push(state);
				} else if (s.equals(")") && expressionStack.lastElement().lookAhead() == ')') {
					// If there is already a closing parenthesis, simply move the cursor one place forward
					InputState state = expressionStack.lastElement().stateFromInsert("");
					state.moveCursor(1);
					
					expressionStack.push(state);
				} else if ((flags & FLAG_IDENTIFIER) != 0) {
					
					// Merge identifiers
					if (isIdentifierChar(expressionStack.lastElement().lookBack())) {
						// Repeating the identifier just before the cursor squares it ("x", "x"
						// gives "x^2"); a different one is multiplied ("x", "y" gives "x*y").
						if (expressionStack.lastElement().lookBackIdentifier().equals(s)) {
							
							// Expand powers
							expressionStack.push(expressionStack.lastElement().stateFromInsert("^2"));
						} else {
							expressionStack.push(expressionStack.lastElement().stateFromInsert("*" + s));
						}
					} else {
						expressionStack.push(expressionStack.lastElement().stateFromInsert(s));
					}
					
				// Numbers after an identifier or a closing parenthesis get a multiplication prepended
				} else if ((flags & FLAG_NUMBER) != 0 &&
						(isIdentifierChar(expressionStack.lastElement().lookBack()) ||
						expressionStack.lastElement().lookBack() == ')')) {
					// E.g. ")" then "2" gives ")*2" and "x" then "2" gives "x*2".
					expressionStack.push(expressionStack.lastElement().stateFromInsert("*" + s));
				} else {
					expressionStack.push(expressionStack.lastElement().stateFromInsert(s));
				}			
				
				// Every keystroke is parsed after being pushed; one that makes the edit expression
				// unparsable is popped again, so it is silently ignored.
				try {
					Expression.fromString(expressionStack.lastElement().getEditExpression());
				} catch (Exception e) {
					// Revert to previous state if there was an exception
					expressionStack.pop();
					return;
				}

				updateExpressionPreview();
			}
		};
	}
	
	// Update expression preview to current input expression
	private void updateExpressionPreview() {
		try {
			// Parse failures leave the previous preview on screen and are only logged.
			Expression expr = Expression.fromString(expressionStack.lastElement().getEditExpression());

			exprView.setExpression(expr);
			
			// Consumes every touch on the expression view so it does not react to input.
			exprView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consume all touches on the expression view
					return true;
				}
			});
		} catch (LexerException e) {
			Log.e("Expression", e.toString());
		} catch (ParserException e) {
			Log.e("Expression", e.toString());
		}
	}
}
