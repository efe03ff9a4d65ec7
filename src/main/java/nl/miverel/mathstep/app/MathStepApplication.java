/*
 * Holds app-wide state and runs the on-device Python calculation backend. An offline install
 * copies bundled Python binaries and scripts out of the APK assets, and a test run then checks the
 * interpreter. After that, one thread keeps the Python script running while another answers it
 * over a local socket. InstallOfflineTask extracts in the background and then hands off to
 * TestTask, which reports the outcome through InstallCallback. The server threads publish their
 * state through the volatile serverReady and serverBroken flags. The class also holds a lazily
 * created database and an in-memory donation flag.
 */
package nl.miverel.mathstep.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.miverel.mathstep.R;

public class MathStepApplication extends Application
{
	/**
	 * Exactly one of these is called per installOffline run, on the UI thread: failure when
	 * extraction fails, test failure when files were written but the test output did not match,
	 * success otherwise.
	 */
	public interface InstallCallback
	{
		public void installSuccessful();
		public void installFailure();
		public void installTestFailure();
	}

	/**
	 * Called once per file written by extractAssetPackage, on the background thread, so the
	 * progress bar can advance one step per file.
	 */
	private interface ProgressCallback
	{
		public void fileExtracted();
	}

	private class InstallOfflineTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context activity;

		private ProgressDialog progressDialog;
		private InstallCallback callback;

		public InstallOfflineTask(Context activity, InstallCallback callback)
		{
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.app_install_offline_title);
			progressDialog.setMessage(getString(R.string.app_install_offline_installing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			// The bar is not indeterminate: every extracted file and the server script each add
			// one step via publishProgress.
			progressDialog.setMax(1403);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success;

			// First ensure that we can save stuff on the SD card
			if (getExternalFilesDir("python") == null)
			{
				return false;
			}

			// Unpack libraries and executable
			String binPackage = "python_bin_old.zip";
			// API level 20 and above gets the PIE binary package; lower levels get the other one.
			if (Build.VERSION.SDK_INT >= 20)
			{
				binPackage = "python_bin_pie.zip";
				Log.d("MathStep", "Installing PIE binaries...");
			}
			else
				Log.d("MathStep", "Installing old non-PIE binaries...");
			success = extractAssetPackage(binPackage, getFilesDir().getAbsolutePath() + "/", new ProgressCallback()
			{
				@Override
				public void fileExtracted()
				{
					publishProgress();
				}
			});
			if (!success)
			{
				// Only internal storage has been written at this point, so the external directory
				// is left alone.
				rollBackInstallation(false);
				return false;
			}

			// Unpack extras package to SD card
			success = extractAssetPackage("python_extras.zip", getExternalFilesDir("python").getAbsolutePath() + "/", new ProgressCallback()
			{
				@Override
				public void fileExtracted()
				{
					publishProgress();
				}
			});
			if (!success)
			{
				rollBackInstallation(true);
				return false;
			}

			// Unpack server script to SD card
			success = extractAsset("mathstepapi.py", getExternalFilesDir("python").getAbsolutePath() + "/");
			// The script counts as one final progress step whether or not the copy succeeded.
			publishProgress();
			if (!success)
			{
				rollBackInstallation(true);
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			// Runs on the UI thread; each publishProgress call from doInBackground adds exactly
			// one step.
			progressDialog.incrementProgressBy(1);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			progressDialog.dismiss();

			if (result)
			{
				// Run tests
				new TestTask(activity, callback).execute();
			}
			else
			{
				showMessage(activity, R.string.app_install_offline_title, R.string.app_install_offline_file_failure);
				callback.installFailure();
			}
		}
	}

	/**
	 * Runs the installed interpreter once in test mode off the UI thread and reports the result
	 * through the same InstallCallback.
	 */
	private class TestTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context activity;
		private ProgressDialog dialog;
		private InstallCallback callback;

		public TestTask(Context activity, InstallCallback callback)
		{
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(activity, getString(R.string.app_install_offline_title), getString(R.string.app_install_offline_testing));
			dialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return testCalcServer();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			dialog.dismiss();

			if (result)
			{
				showMessage(activity, R.string.app_install_offline_title, R.string.app_install_offline_successful);
				callback.installSuccessful();
			}
			else
			{
				showMessage(activity, R.string.app_install_offline_title, R.string.app_install_offline_test_failure);
				callback.installTestFailure();
			}
		}
	}

	public static final String SKU_DONATION = "donation";
	/**
	 * Kept only in memory, so it starts false in every new process until registerDonation is
	 * called.
	 */
	private boolean donationPurchased = false;

	/**
	 * Created on the first getDatabase call and reused after that.
	 */
	private MathStepDatabase db = null;

	/* Calculation server backend */
	private Thread serverThread = null;
	private Thread connectionThread = null;
	/**
	 * Volatile because the connection and server threads write these flags while other threads
	 * read them.
	 */
	private volatile boolean serverReady = false;
	private volatile boolean serverBroken = false;

	public MathStepDatabase getDatabase()
	{
		if (db == null)
		{
			db = new MathStepDatabase(getApplicationContext());
		}
		return db;
	}

	public boolean hasDonated()
	{
		return donationPurchased;
	}

	public void registerDonation()
	{
		donationPurchased = true;
	}

	public void unregisterDonation()
	{
		donationPurchased = false;
	}

	public boolean isCalculationServerReady()
	{
		return serverReady;
	}

	public boolean isCalculationServerBroken()
	{
		return serverBroken;
	}

	/**
	 * Interrupting serverThread while it is in waitFor makes it destroy the running process and
	 * loop straight back to a new start, without counting a failed attempt.
	 */
	public void restartCalculationServer()
	{
		Log.w("MathStep", "Calculation server restart forced!");

		if (serverThread != null)
			serverThread.interrupt();
	}

	public void startCalculationServer()
	{
		// serverThread stays non-null after the first call, so later calls do nothing and the
		// threads start once per process.
		if (serverThread == null)
		{
			// The script is copied again on every start, so the asset's copy is always the one
			// that runs.
			extractAsset("mathstepapi.py", getExternalFilesDir("python").getAbsolutePath() + "/");
			connectionThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					char[] buffer = new char[16];

					ServerSocket socket;
					try
					{
						// If the port cannot be bound, the connection thread ends and serverReady
						// never becomes true.
						socket = new ServerSocket(40001);
					}
					catch (IOException e)
					{
						Log.e("MathStep", "Failed to create connection between app and calculation process! (" + e.toString() + ")");
						return;
					}

					while (true)
					{
						Socket client = null;
						try
						{
							client = socket.accept();
							// Ready means a peer is connected; it stays true until an IOException
							// ends that connection.
							serverReady = true;

							BufferedWriter output = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
							BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream()));

							// Each read of up to 16 chars is answered with "pong"; the loop is
							// left only through an IOException.
							while (true)
							{
								input.read(buffer);
								output.write("pong");
								output.flush();
							}
						}
						catch (IOException e)
						{
							// After the client is closed, the outer loop goes back to accept and
							// waits for the restarted process to connect.
							Log.e("MathStep", "Lost connection to calculation process, waiting for restart...");
							serverReady = false;
							closeQuietly(client);
						}
					}
				}
			});
			connectionThread.start();

			serverThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Counts down consecutive short runs; reaching zero marks the server broken.
					int attempt = 3;
					String dir = getFilesDir().getAbsolutePath();
					String sd = getExternalFilesDir("python").getAbsolutePath();
					// Python finds the script directory on external storage and lib-dynload in
					// internal storage, uses the files dir as its home, and loads shared libraries
					// from lib.
					String[] env = {"PYTHONPATH=" + sd + "/:" + dir + "/lib/python2.6/lib-dynload", "PYTHONHOME=" + dir + "/",
							"LD_LIBRARY_PATH=" + dir + "/lib"};

					while (true)
					{
						long startTime = System.currentTimeMillis();
						Process process = null;

						try
						{
							process = Runtime.getRuntime().exec(dir + "/bin/python " + sd + "/mathstepapi.py", env);
							Log.d("MathStep", "Offline calculation server started.");

							int exitVal = process.waitFor();
							Log.e("MathStep", "Server stopped with exit code " + exitVal);
						}
						catch (InterruptedException e)
						{
							// A restart is forced
							if (process != null)
								process.destroy();
							// The continue skips the short-run counting, so forced restarts can
							// never mark the server broken.
							continue;
						}
						catch (Exception e)
						{
							Log.e("MathStep", "Failed to start server! (" + e.toString() + ")");
						}

						// After three quick failures in a row (under ten seconds each), give up and declare the server broken
						long runTime = System.currentTimeMillis() - startTime;
						// Example: runs of 2 s, 5 s and 3 s take attempt 3→2→1→0 and stop the
						// loop; a 15 s run in between resets it to 3.
						if (runTime < 10000)
						{
							attempt -= 1;
							if (attempt == 0)
							{
								Log.e("MathStep", "The server is broken, no longer attempting restarts.");
								serverBroken = true;
								break;
							}
						}
						else
							attempt = 3;
					}
				}
			});
			serverThread.start();
		}
	}

	public void installOffline(Context activity, InstallCallback callback)
	{
		new InstallOfflineTask(activity, callback).execute();
	}

	private boolean testCalcServer()
	{
		String dir = getFilesDir().getAbsolutePath();
		String sd = getExternalFilesDir("python").getAbsolutePath();
		// Same environment as the server, plus ANDROID_DATA and ANDROID_ROOT pointing at the files
		// dir.
		String[] env = {"PYTHONPATH=" + sd + "/:" + dir + "/lib/python2.6/lib-dynload", "PYTHONHOME=" + dir + "/",
				"LD_LIBRARY_PATH=" + dir + "/lib", "ANDROID_DATA=" + dir, "ANDROID_ROOT=" + dir};

		IOException exception;
		Process process;
		try
		{
			// The "test" argument makes the script print its output; all stdout lines are
			// collected until the stream ends.
			process = Runtime.getRuntime().exec(dir + "/bin/python " + sd + "/mathstepapi.py test", env);
			DataInputStream outputStream = new DataInputStream(process.getInputStream());

			ArrayList<String> output = new ArrayList<String>();
			String out;
			while ((out = outputStream.readLine()) != null)
			{
				output.add(out);
			}
			outputStream.close();
			process.destroy();

			// Passes only if there are at least two lines and the second is exactly "x**2/2";
			// anything else is logged and fails.
			if (output.size() > 1 && output.get(1).equals("x**2/2"))
				return true;
			else
			{
				Log.e("MathStep", output.toString());
				Log.e("MathStep", "Failed to start test server! (" + "Python: " + (output.size() > 1 ? output.get(1) : null) + ")");
				return false;
			}
		}
		catch (IOException e)
		{
			exception = e;
		}

		Log.e("MathStep", "Failed to start test server! (" + exception.toString() + ")");
		return false;
	}

	/**
	 * Copies one asset to outFolder + fileName, so outFolder must end with a separator; on any
	 * exception it logs, closes both streams and returns false.
	 */
	private boolean extractAsset(String fileName, String outFolder)
	{
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			in = getAssets().open(fileName);
			out = new FileOutputStream(outFolder + fileName);
			int read;
			byte[] buffer = new byte[1024];
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}

			in.close();
			out.close();

			return true;
		}
		catch (Exception e)
		{
			Log.e("MathStep", "Failed to extract asset " + fileName + "! (" + e.toString() + ")");
			closeQuietly(in);
			closeQuietly(out);
			return false;
		}
	}

	/**
	 * Writes each zip entry to outFolder + entry name. Directories are created only from directory
	 * entries, so each directory must come before its files in the archive. Otherwise opening the
	 * file throws and the method returns false.
	 */
	private boolean extractAssetPackage(String fileName, String outFolder, ProgressCallback callback)
	{
		ZipInputStream zipStream = null;
		FileOutputStream out = null;
		try
		{
			InputStream assetStream = getAssets().open(fileName);
			zipStream = new ZipInputStream(new BufferedInputStream(assetStream));

			int read;
			byte[] buffer = new byte[1024];
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null)
			{
				String entryFileName = entry.getName();

				// Create directories
				if (entry.isDirectory())
				{
					File directory = new File(outFolder + entryFileName);
					directory.mkdirs();
					continue;
				}

				out = new FileOutputStream(outFolder + entryFileName);

				// Write file
				while ((read = zipStream.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}

				out.close();
				zipStream.closeEntry();

				// Make Python executable
				if (entryFileName.equals("bin/python"))
				{
					Process process;
					try
					{
						process = Runtime.getRuntime().exec("chmod 755 " + outFolder + "/bin/python");
						int result = process.waitFor();
						if (result != 0)
						{
							throw new InterruptedException();
						}
					}
					catch (InterruptedException e)
					{
						Log.e("MathStep", "Failed to make python executable! (" + e.toString() + ")");
						zipStream.close();
						return false;
					}
				}

				// Directory entries hit continue above and never reach this line, so the callback
				// counts files only.
				callback.fileExtracted();
			}

			zipStream.close();
			return true;
		}
		catch (IOException e)
		{
			Log.e("MathStep", "Failed to extract asset " + fileName + "! (" + e.toString() + ")");
			closeQuietly(zipStream);
			closeQuietly(out);
			return false;
		}
	}

	/**
	 * Null-tolerant; a failure while closing is swallowed so it cannot replace the error already
	 * being handled.
	 */
	private static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
			// Already failing: the first error is the one reported.
		}
	}

	/**
	 * The context must be able to host a dialog, which is why the tasks pass along the caller's
	 * Context rather than the application.
	 */
	private void showMessage(Context context, int title, int message)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).
				setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Deletes the whole internal files dir, and with sdCard also the external python dir; a
	 * failure here is only logged.
	 */
	private void rollBackInstallation(boolean sdCard)
	{
		try
		{
			Runtime.getRuntime().exec("rm -r " + getFilesDir().getAbsolutePath() + "/").waitFor();
			if (sdCard)
				Runtime.getRuntime().exec("rm -r " + getExternalFilesDir("python").getAbsolutePath() + "/").waitFor();
		}
		catch (Exception e)
		{
			Log.w("MathStep", "Installation rollback failed (" + e.toString() + ")");
		}
	}
}
