/*
 * shownError opens an evaluate SolutionActivity, waits for its error message to appear, and checks
 * that the icon shows and the result container is gone. The test binds a fake server to the port
 * ApiService calls and checks three answers in turn: a server error text, a server "time_out"
 * error and no server at all.
 */
package nl.miverel.mathstep;

import static nl.miverel.mathstep.InputActivityTest.waitFor;
import static nl.miverel.mathstep.SolutionActivityTest.open;
import static nl.miverel.mathstep.SolutionActivityTest.view;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.miverel.mathstep.activities.SolutionActivity;

/** What SolutionActivity shows when the calculation server answers an error, or is not there. */
@RunWith(RobolectricTestRunner.class)
public class CalculationErrorsTest {

	private static String shownError(String expression) throws Exception {
		ActivityController<SolutionActivity> controller = open(expression, SolutionActivity.OPERATION_EVALUATE);
		final View message = view(controller, R.id.solution_error_message);
		// The answer comes from Request's background thread through the main looper, so the test
		// polls rather than idling once.
		waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view(controller, R.id.solution_error_icon).getVisibility());
		assertEquals(View.GONE, view(controller, R.id.solution_result_container).getVisibility());
		return ((TextView) message).getText().toString();
	}

	@Test
	public void errorsAreShown() throws Exception {
		// A server that answers each expression's number as an error, and "time_out" for 2
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 40000), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			byte[] body = (query.endsWith("=2") ? "{\"error\": \"time_out\"}" : "{\"error\": \"Division by zero\"}")
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			assertEquals("Division by zero", shownError("1"));
			// A server "time_out" error reaches onError like a read time-out, so the screen shows
			// the localized time-out text.
			assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.error_time_out),
					shownError("2"));
		} finally {
			server.stop(0);
		}
		// This runs after stop, so the connection fails and Request's catch-all error turns into
		// the network error text.
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.error_network),
				shownError("3"));
	}
}
