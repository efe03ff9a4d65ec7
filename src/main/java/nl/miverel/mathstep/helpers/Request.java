/*
 * Each load runs on a fresh thread: it opens the URL with a 10 s connect limit and a 60 s read
 * limit, parses the whole body to a JsonObject, and maps it to the requested type only when it has
 * no "error" key. The outcome is posted to the main looper, and the cancelled flag is checked just
 * before the callback runs, so cancel stops the callback but not the network call.
 */
package nl.miverel.mathstep.helpers;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * One call to the calculation server. load makes the HTTP call off the UI thread and answers the
 * callback on it: an "error" answer, a read time-out ("time_out") or a failed or unreadable call
 * ("") go to onError. After cancel no answer comes.
 */
public class Request<T> {
	public interface ResultCallback<T> {
		public void onSuccess(T result);
		public void onError(String error);
	}
	
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;
	
	private final String url;
	private final Class<T> type;
	private volatile boolean cancelled = false;
	
	public Request(String url, Class<T> type) {
		this.url = url;
		this.type = type;
	}
	
	public void load(final ResultCallback<T> callback) {
		// The handler is bound to the main looper, so load may be called from any thread and the
		// callback still runs on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				T result = null;
				String error;
				
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(CONNECT_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
					JsonObject json = gson.fromJson(reader, JsonObject.class);
					reader.close();
					connection.disconnect();
					
					// The check runs on the raw object before mapping, so an error sent with HTTP
					// 200 is still reported as an error; a server error "time_out" reaches onError
					// the same way a read time-out does.
					if (json.has("error")) {
						error = json.get("error").getAsString();
					} else {
						result = gson.fromJson(json, type);
						error = null;
					}
				} catch (SocketTimeoutException e) {
					error = "time_out";
				} catch (Exception e) {
					error = "";
				}
				
				final T answer = result;
				final String answerError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled)
							return;
						
						if (answerError == null)
							callback.onSuccess(answer);
						else
							callback.onError(answerError);
					}
				});
			}
		}).start();
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
}
