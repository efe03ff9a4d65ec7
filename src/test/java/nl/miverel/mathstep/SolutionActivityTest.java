/*
 * Runs SolutionActivity under Robolectric against a real calculation server: a Python process
 * started once for the class, reached on localhost port 40000, and stopped after all tests. Each
 * test opens the activity with an expression and an operation code in its intent. It waits for the
 * result container to show, then reads the answer back from the CalculationResult that the
 * activity writes into its saved state. The tests check the answer items and rows for each
 * operation, a pause while loading, the degrees preference, and saving a solution that later opens
 * with no server running.
 */
package nl.miverel.mathstep;

import static nl.miverel.mathstep.InputActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nl.miverel.mathstep.activities.SolutionActivity;
import nl.miverel.mathstep.activities.SolutionsActivity;
import nl.miverel.mathstep.app.MathStepApplication;
import nl.miverel.mathstep.models.CalculationResult;
import nl.miverel.mathstep.models.ResultItem;

/** Calculations in online mode, against the calculation server started by hand. */
@RunWith(RobolectricTestRunner.class)
public class SolutionActivityTest {
	private static Process server;

	/** Starts the calculation server as the README does, and waits until it listens. */
	static Process startServer() throws Exception {
		// Both paths are relative to the working directory, so the tests must run from the project
		// root. Server output goes to target/mathstepapi.log.
		Process process = new ProcessBuilder("/usr/bin/python3", "src/main/assets/mathstepapi.py")
				.redirectErrorStream(true).redirectOutput(new File("target/mathstepapi.log")).start();
		// Polls port 40000 up to 200 times, 100 ms apart, giving the server about 20 seconds to
		// start listening. A refused connection throws IOException, and a successful probe
		// connection is closed at once.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("localhost", 40000).close();
				return process;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the calculation server did not start");
	}

	@BeforeClass
	public static void start() throws Exception {
		server = startServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		// waitFor blocks until the process has really ended, so the port is free before a server
		// is started again.
		server.destroy();
		server.waitFor();
	}

	static ActivityController<SolutionActivity> open(String expression, int operation) {
		// The activity reads the expression and the operation code from these extras. setup() runs
		// it through create, start and resume.
		Intent intent = new Intent().putExtra("expression", expression).putExtra("operation", operation);
		return Robolectric.buildActivity(SolutionActivity.class, intent).setup();
	}

	static View view(ActivityController<SolutionActivity> controller, int id) {
		return controller.get().findViewById(id);
	}

	/** Waits for the answer and gives the items that the activity keeps in its saved state. */
	static ResultItem[] result(ActivityController<SolutionActivity> controller) throws Exception {
		// The result container turning visible is taken as the sign that the calculation has
		// finished and its answer is shown.
		final View results = view(controller, R.id.solution_result_container);
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		Bundle state = new Bundle();
		// The answer is read from saved state rather than parsed from the views, because the
		// activity stores the whole CalculationResult there under the key result.
		controller.saveInstanceState(state);
		return ((CalculationResult) state.getSerializable("result")).items.toArray(new ResultItem[0]);
	}

	static String lastValue(ActivityController<SolutionActivity> controller) throws Exception {
		ResultItem[] items = result(controller);
		// For operations with a single answer, that answer is the last item.
		return items[items.length - 1].value;
	}

	@Test
	public void eachOperation() throws Exception {
		ActivityController<SolutionActivity> derive = open("x^2", SolutionActivity.OPERATION_DERIVE);
		ResultItem[] items = result(derive);
		// Items start with a header and then the expression as typed, and the answer comes last.
		// The view rows follow the same order, with the header title first and the solution title
		// last.
		assertEquals("header", items[0].type);
		assertEquals("expression", items[1].type);
		assertEquals("x^2", items[1].text);
		assertEquals("2*x", items[items.length - 1].value);
		ViewGroup rows = (ViewGroup) view(derive, R.id.solution_result_container);
		assertEquals("DERIVE", ((TextView) rows.getChildAt(0).findViewById(R.id.solution_header_title)).getText());
		assertEquals("DERIVATIVE TO X", ((TextView) rows.getChildAt(rows.getChildCount() - 1)
				.findViewById(R.id.solution_solution_title)).getText());

		assertEquals("5", lastValue(open("2+3", SolutionActivity.OPERATION_EVALUATE)));
		assertEquals("x + 1", lastValue(open("(x^2-1)/(x-1)", SolutionActivity.OPERATION_SIMPLIFY)));
		assertEquals("x^2/2 + C", lastValue(open("x", SolutionActivity.OPERATION_INTEGRATE)));
		assertEquals("pi^2/6", lastValue(open("1/x^2", SolutionActivity.OPERATION_SUM)));
		assertEquals("x^5/120 + x^4/24 + x^3/6 + x^2/2 + x + 1",
				lastValue(open("e^x", SolutionActivity.OPERATION_SERIES)));

		// A limit gives two answers here, in the third-last and last items, with one item between
		// them.
		items = result(open("sin(x)/x", SolutionActivity.OPERATION_LIMIT));
		assertEquals("1", items[items.length - 3].value);
		assertEquals("0", items[items.length - 1].value);

		// Both roots come as the last two items, smaller first.
		items = result(open("x^2=4", SolutionActivity.OPERATION_SOLVE));
		assertEquals("-2", items[items.length - 2].value);
		assertEquals("2", items[items.length - 1].value);
	}

	@Test
	public void leftWhileLoading() throws Exception {
		ActivityController<SolutionActivity> derive = open("x^2", SolutionActivity.OPERATION_DERIVE);
		// Pausing and resuming while the calculation may still be running must not lose its
		// answer.
		derive.pause().resume();
		assertEquals("2*x", lastValue(derive));
	}

	@Test
	public void degrees() throws Exception {
		// With default preferences the expression is evaluated in radians, and sin of 90 radians
		// is about 0.894.
		assertEquals("0.8939966636", lastValue(open("sin(90)", SolutionActivity.OPERATION_EVALUATE)));
		// commit() writes the preference at once, so the next activity opened already sees it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("use_degrees", true).commit();
		assertEquals("1", lastValue(open("sin(90)", SolutionActivity.OPERATION_EVALUATE)));
	}

	@Test
	public void savedSolutions() throws Exception {
		MathStepApplication app = (MathStepApplication) RuntimeEnvironment.getApplication();
		app.registerDonation();
		ActivityController<SolutionsActivity> list = Robolectric.buildActivity(SolutionsActivity.class).setup();
		// The list is checked empty before anything is saved, so the row read later can only come
		// from this test.
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.solutions_empty).getVisibility());

		ActivityController<SolutionActivity> derive = open("x^2", SolutionActivity.OPERATION_DERIVE);
		result(derive);
		assertNotNull(optionsMenu(derive.get()).findItem(R.id.menu_save));
		// Saving shows a dialog with the save message and removes the save item from the menu, so
		// the same solution is not saved twice.
		shadowOf(derive.get()).clickMenuItem(R.id.menu_save);
		idle();
		assertEquals(derive.get().getString(R.string.input_dialog_save_message), message(dialog()));
		assertNull(optionsMenu(derive.get()).findItem(R.id.menu_save));

		list = Robolectric.buildActivity(SolutionsActivity.class).setup();
		ListView rows = (ListView) list.get().findViewById(R.id.solutions_list);
		// A row shows the expression as its first line and the operation's name as its second.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("x^2", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Derive", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
		Intent intent = shadowOf(list.get()).getNextStartedActivity();

		// Stopping the server before opening the saved solution proves that it is shown from the
		// database, with no calculation. The server is started again so that later tests and
		// @AfterClass find one running.
		stop();
		ActivityController<SolutionActivity> saved = Robolectric.buildActivity(SolutionActivity.class, intent).setup();
		assertEquals("shown at once, from the database", View.VISIBLE,
				view(saved, R.id.solution_result_container).getVisibility());
		assertEquals("2*x", lastValue(saved));
		server = startServer();
	}
}
