/*
 * Drives InputActivity under Robolectric: start builds and sets it up, press and menu click views
 * or menu items and idle the main looper after each, and input reads the text back from the saved
 * instance state. The static helpers idle, waitFor, optionsMenu, dialog and message are shared
 * with the other tests. prefs opens the same file the activity's getPreferences uses, which is
 * named after its class name without the package prefix.
 */
package nl.miverel.mathstep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import nl.miverel.mathstep.activities.AboutActivity;
import nl.miverel.mathstep.activities.HelpActivity;
import nl.miverel.mathstep.activities.InputActivity;
import nl.miverel.mathstep.activities.PlotActivity;
import nl.miverel.mathstep.activities.SettingsActivity;
import nl.miverel.mathstep.activities.SolutionActivity;
import nl.miverel.mathstep.activities.SolutionsActivity;
import nl.miverel.mathstep.app.MathStepApplication;
import nl.miverel.mathstep.dialogs.OperationDialog;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.graphics.ExpressionImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputActivityTest {
	private ActivityController<InputActivity> controller;
	private InputActivity activity;

	/** Starts the input screen; unless asked, the offline question is answered Never first. */
	private void start(boolean answered) {
		// commit writes synchronously, so onCreate already sees the offline question as answered
		// and shows no dialog for it.
		if (answered)
			prefs().edit().putBoolean("offlineInitComplete", true).commit();
		controller = Robolectric.buildActivity(InputActivity.class).setup();
		activity = controller.get();
		// Work the activity posted while starting, such as its dialogs, runs only when the looper
		// is idled.
		idle();
	}

	private static android.content.SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences("activities.InputActivity", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
			idle();
		}
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Waits for something that a background thread brings to the main looper. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Waits at most 1200 rounds of 50 ms, about 60 s, which matches Request's read time-out.
		// Each round idles so posted callbacks run, and the last check fails the test if the
		// condition never held.
		for (int i = 0; i < 1200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.call());
	}

	/** The options menu, made as the framework makes it. */
	static Menu optionsMenu(android.app.Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Going through onCreatePanelMenu, as the framework does, also brings in items the
		// activity adds in code, such as 1001 and 1002.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** The input as InputActivity saves it: the top of its stack. */
	private String input() {
		Bundle state = new Bundle();
		// saveInstanceState calls the activity's onSaveInstanceState. The last stack entry is the
		// current text, and an empty input still leaves an entry, since the tests read "" from it.
		controller.saveInstanceState(state);
		String[] stack = state.getStringArray("expressionStack");
		return stack[stack.length - 1];
	}

	/** The dialog on screen, or null. */
	static AlertDialog dialog() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// getLatestDialog keeps returning a dialog after it is dismissed, so isShowing decides
		// whether one is on screen.
		return latest != null && latest.isShowing() ? (AlertDialog) latest : null;
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private Intent started() {
		// Each call takes the next started intent off the queue and gives null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstStartAsksAboutOfflineCalculations() {
		// Neutral (not now) leaves the question open and Negative (never) closes it for good;
		// destroying and rebuilding the activity stands for a new launch.
		start(false);
		assertEquals(activity.getString(R.string.app_install_offline), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		controller.pause().stop().destroy();

		start(false);
		assertNotNull("Not now asks again", dialog());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		controller.pause().stop().destroy();

		start(false);
		assertNull("Never is remembered", dialog());
	}

	@Test
	public void typingWithTheKeyboards() throws Exception {
		start(true);
		// A second x right after x becomes a square, and a digit after a letter gets an explicit
		// '*', as the asserted texts show.
		press(R.id.keyboard_button_x, R.id.keyboard_button_x);
		assertEquals("x^2", input());
		press(R.id.keyboard_button_y, R.id.keyboard_button_2);
		assertEquals("x^2y*2", input());

		// sin inserts "sin()" with the cursor inside, so x lands in the parentheses; the
		// closing-parenthesis key then moves past ")" instead of adding one.
		press(R.id.input_tab_button_functions, R.id.keyboard_button_sin, R.id.input_tab_button_basic,
				R.id.keyboard_button_x);
		assertEquals("x^2y*2sin(x)", input());
		press(R.id.keyboard_button_par_close, R.id.keyboard_button_plus);
		assertEquals("cursor left sin()", "x^2y*2sin(x)+", input());

		press(R.id.input_tab_button_extra, R.id.keyboard_button_cube_root);
		// Only the selected tab gets the selected background; the others keep the dark one.
		assertEquals(R.drawable.selected_tab_background,
				shadowOf(activity.findViewById(R.id.input_tab_button_extra).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dark_button_background,
				shadowOf(activity.findViewById(R.id.input_tab_button_basic).getBackground()).getCreatedFromResId());
		assertEquals("x^2y*2sin(x)+cbrt()", input());

		Bitmap preview = ((BitmapDrawable) ((android.widget.ImageView) activity
				.findViewById(R.id.input_expression_display)).getDrawable()).getBitmap();
		assertTrue(preview.getWidth() > 100 && preview.getHeight() > 10);
		// -1 for both sizes means no size limit, so the image height depends on font size 32
		// alone.
		assertTrue("no size limit, font size 32", new ExpressionImage(Expression.fromString("x"))
				.getImage(-1, -1, 32).getHeight() > 16);

		press(R.id.input_button_delete);
		assertEquals("x^2y*2sin(x)+", input());
		// A long click clears the whole input instead of one symbol.
		activity.findViewById(R.id.input_button_delete).performLongClick();
		assertEquals("", input());

		press(R.id.input_tab_button_basic, R.id.keyboard_button_plus);
		assertEquals("a leading + is dropped", "", input());
		press(R.id.keyboard_button_7);
		menu(R.id.menu_clear);
		assertEquals("", input());
	}

	@Test
	public void evaluateInPlace() {
		start(true);
		press(R.id.keyboard_button_2, R.id.keyboard_button_plus, R.id.keyboard_button_3,
				R.id.keyboard_button_multiply, R.id.keyboard_button_4);
		// Evaluation replaces the input with its value: 2+3*4 gives 14 because * binds first. An
		// input with a free x can't be evaluated and shows the incomplete message.
		menu(R.id.menu_eval);
		assertEquals("14", input());

		press(R.id.keyboard_button_x);
		menu(R.id.menu_eval);
		assertEquals(activity.getString(R.string.input_dialog_incomplete_message), message(dialog()));
	}

	@Test
	public void copyAsLatex() {
		start(true);
		press(R.id.keyboard_button_x, R.id.keyboard_button_x);
		menu(R.id.menu_copy_latex);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("{x}^{2}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void doneOpensTheOperations() {
		start(true);
		menu(R.id.menu_done);
		assertNull("an empty input does nothing", started());

		// Without variables, done goes straight to SolutionActivity with operation 0, the code
		// SolutionAdapter names evaluate; an input in y only goes straight to operation 7, solve.
		press(R.id.keyboard_button_2, R.id.keyboard_button_plus, R.id.keyboard_button_3);
		menu(R.id.menu_done);
		Intent intent = started();
		assertEquals(SolutionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2+3", intent.getStringExtra("expression"));
		assertEquals(0, intent.getIntExtra("operation", -1));

		menu(R.id.menu_clear);
		press(R.id.keyboard_button_y, R.id.keyboard_button_y);
		menu(R.id.menu_done);
		assertEquals(7, started().getIntExtra("operation", -1));

		menu(R.id.menu_clear);
		press(R.id.keyboard_button_x, R.id.keyboard_button_x);
		menu(R.id.menu_done);
		// An input in x gets the operation dialog instead, offering every operation except
		// evaluate and solve.
		Dialog operations = ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("operation_dialog")).getDialog();
		int[] shown = {R.id.operations_plot, R.id.operations_simplify, R.id.operations_derive,
				R.id.operations_integrate, R.id.operations_limit, R.id.operations_sum, R.id.operations_series};
		for (int id : shown)
			assertEquals(View.VISIBLE, operations.findViewById(id).getVisibility());
		assertEquals(View.GONE, operations.findViewById(R.id.operations_solve).getVisibility());
		assertEquals(View.GONE, operations.findViewById(R.id.operations_evaluate).getVisibility());

		// Plot starts PlotActivity with the raw text and closes the dialog.
		operations.findViewById(R.id.operations_plot).performClick();
		idle();
		intent = started();
		assertEquals(PlotActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("x^2", intent.getStringExtra("expression"));
		assertFalse(operations.isShowing());

		menu(R.id.menu_done);
		// The fragment manager restores the DialogFragment after recreate, so the dialog is
		// fetched again from the new activity.
		controller.recreate();
		activity = controller.get();
		idle();
		operations = ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("operation_dialog")).getDialog();
		assertEquals("kept on rotation", View.VISIBLE, operations.findViewById(R.id.operations_plot).getVisibility());

		// An input that can't be read, "x+", makes the dialog show the incomplete message rather
		// than the operations.
		OperationDialog unreadable = new OperationDialog();
		Bundle arguments = new Bundle();
		arguments.putString("expression", "x+");
		unreadable.setArguments(arguments);
		unreadable.show(activity.getSupportFragmentManager(), "unreadable");
		idle();
		assertEquals(activity.getString(R.string.input_dialog_incomplete_message), message(dialog()));
	}

	@Test
	public void donating() {
		start(true);
		Menu options = optionsMenu(activity);
		// Item 1001 leads to donating and item 1002 to SolutionsActivity; which of the two the
		// menu holds depends on whether a donation is registered.
		assertNotNull(options.findItem(1001));
		assertNull(options.findItem(1002));

		menu(1001);
		assertEquals(activity.getString(R.string.input_dialog_donate_message), message(dialog()));
		// The purchase attempt ends in the donate error dialog, and no donation is recorded.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.input_dialog_donate_error_message), message(dialog()));
		assertFalse(((MathStepApplication) activity.getApplication()).hasDonated());

		((MathStepApplication) activity.getApplication()).registerDonation();
		// The menu is only rebuilt on invalidation, so the new item shows after this.
		activity.supportInvalidateOptionsMenu();
		idle();
		options = optionsMenu(activity);
		assertNull(options.findItem(1001));
		assertNotNull(options.findItem(1002));
		menu(1002);
		assertEquals(SolutionsActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void settingsHelpAndAbout() {
		start(true);
		menu(R.id.menu_help);
		assertEquals(HelpActivity.class.getName(), started().getComponent().getClassName());
		menu(R.id.menu_about);
		Intent about = started();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) aboutScreen.findViewById(android.R.id.content);
		// The content's first child is HelpActivity's ScrollView, and its child is the TextView.
		TextView text = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(aboutScreen.getString(R.string.about_text), text.getText().toString());

		menu(R.id.menu_settings);
		Intent settings = started();
		SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		idle();
		assertFalse(SettingsActivity.useDegrees(activity));
		android.widget.ListView list = settingsScreen.getListView();
		// Clicking the first preference flips use_degrees from its false default, so that
		// preference must be the degrees one.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertTrue(SettingsActivity.useDegrees(activity));
	}

	@Test
	public void changelogShowsOnceAfterAnUpdate() {
		// A lastViewedChangelog of 0 makes the changelog show once; confirming it updates the
		// value, so the next start shows no dialog.
		prefs().edit().putInt("lastViewedChangelog", 0).commit();
		start(true);
		assertEquals(activity.getString(R.string.app_changelog), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		controller.pause().stop().destroy();

		start(true);
		assertNull(dialog());
	}
}
