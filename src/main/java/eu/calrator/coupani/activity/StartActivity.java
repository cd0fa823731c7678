/*
 * Splash screen that, on each resume, prepares the application config, the category images and the
 * place list cache in the background, then opens HomeActivity. DownloadDataAsyncTask downloads the
 * config to a ".new" file, keeps it only if it loads and otherwise falls back to the stored
 * config. It then downloads category images that are missing or older than their timestamps and
 * reloads the place list cache when it is marked required or recommended. Each handled failure
 * shows a message through publishProgress and restarts the loop from the config download, so the
 * loop ends only on success or cancellation. A connectivity broadcast receiver notifies
 * connectionChangeSemafor to wake the task while it waits for a network.
 */
package eu.calrator.coupani.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.aquery.AQueryFactory;
import eu.calrator.coupani.aquery.MyAQuery;
import eu.calrator.coupani.aquery.UrlHelper;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.cache.PlaceListCache;
import eu.calrator.coupani.dao.sqlite.SQLiteFileDAO;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class StartActivity extends BaseActivity {

	/**
	 * Any connectivity change wakes every thread waiting on the lock; the waiting code then checks
	 * the network state itself.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (connectionChangeSemafor) {
				connectionChangeSemafor.notifyAll();
			}
		}

	}

	/**
	 * Created in the constructor, so the lock exists before onCreate registers the receiver.
	 */
	private Object connectionChangeSemafor;
	private ConnectionChangeReceiver connectionChangeReceiver;
	private MyAQuery aq;
	private DownloadDataAsyncTask downloadDataTask;

	/**
	 * A negative value shows an indeterminate progress bar; any other value is set as determinate
	 * progress.
	 */
	private int actualProgress = -1;

	public StartActivity() {
		connectionChangeSemafor = new Object();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, false, false, false, false);

		setContentView(R.layout.start_activity);
		
		pageView("/splash");
		
		
		aq = AQueryFactory.newInstance(this);
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		connectionChangeReceiver = new ConnectionChangeReceiver();
		// With null permission and null handler, the receiver accepts broadcasts from any sender
		// and runs on the main thread.
		registerReceiver(connectionChangeReceiver, intentToReceiveFilter, null,
				null);
		
		
		TextView versionTextView = (TextView) findViewById(R.id.version);
		writeVersionAndReleaseDate(this, versionTextView);
		
		
		

	}

	/**
	 * Shows a short version and the build date. Example: versionName "1.2.3" has its first dot at
	 * index 1 and its second at 3, so substring(0, 3) gives "1.2". The date is formatted in the
	 * device's date format. If the package is not found, only a warning is logged and the text is
	 * left as it was.
	 */
	public static void writeVersionAndReleaseDate(Context context,
			TextView versionTextView) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			 String versionName = packageInfo.versionName;
			 
			 int secondDotIndex = versionName.indexOf('.', versionName.indexOf('.')+1);
			 String versionNameShort = versionName.substring(0, secondDotIndex);

			 Date buildDate = MyApplication.getInstance().getApplicationBuildDate();
			 DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			 String buildDateString = dateFormat.format(buildDate);
			 
			 String versionString = context.getString(R.string.global_version, versionNameShort, buildDateString);
			 
			 versionTextView.setText(versionString);
			 
			
			 
		} catch (PackageManager.NameNotFoundException e) {
			 Log.w(context.getClass().getName(), "Error when reading version from manifest.", e);
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A new task is needed on every resume because an AsyncTask can be executed only once;
		// onPause cancels it.
		downloadDataTask = new DownloadDataAsyncTask();
		downloadDataTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling ends the loop at its next isCancelled check and skips onPostExecute, so a
		// paused splash screen does not open HomeActivity. cancel(true) also interrupts the sleeps
		// and the wait.
		downloadDataTask.cancel(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field after unregistering means a second onDestroy call will not unregister
		// the receiver again.
		if (connectionChangeReceiver != null) {
			unregisterReceiver(connectionChangeReceiver);
			connectionChangeReceiver = null;
		}
	}

	public void openPlaceListActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);

		// finish removes the splash screen so that going back does not return to it.
		finish();
	}

	private class DownloadDataAsyncTask extends AsyncTask<Object, String, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			ApplicationConfig appConfig = null;
			SQLiteFileDAO fileDao = null;

			while (!this.isCancelled()) {

				// STAHOVANIE APPLICATION CONFIG

				String url = UrlHelper.getApplicationConfigUrl();
				AjaxCallback<File> cb = new AjaxCallback<File>();
				cb.url(url).fileCache(false).memCache(false);

				boolean loadSuccessfull;

				MyApplication application = MyApplication.getInstance();

				// The download goes to a separate ".new" file, so the stored config is replaced
				// only after the new one has loaded.
				File newConfigFile = new File(application
						.getAppConfigFile().getAbsoluteFile() + ".new");
				File oldConfigFile = application.getAppConfigFile();

				aq.download(url, newConfigFile, cb);
				// block makes this background thread wait until the download finishes.
				cb.block();

				if (cb.getResult() != null) {

					loadSuccessfull = application
							.loadApplicationConfigFromFile(newConfigFile);
					if (loadSuccessfull) {
						// ok: uloz novy konfig do noveho...
						newConfigFile.renameTo(oldConfigFile);
					} else if (oldConfigFile.exists()) {
						// stary konfig ostane zapamatany

						if (Config.DEBUG) {
							throw new RuntimeException(
									"Bad data on server!");

						}

						loadSuccessfull = application
								.loadApplicationConfigFromFile(oldConfigFile);
					}

					// With neither the new nor the stored config usable, the error shows and the
					// loop retries, as after a failed download.
					if (!loadSuccessfull) {
						printConnectionErrorAndTryAgain(new IOException(
								"There is invalid JSON config on server. (" + url
										+ ")"));

						continue;
					}

				} else {
					loadSuccessfull = false;
					if (oldConfigFile.exists()) {
						loadSuccessfull = application
								.loadApplicationConfigFromFile(oldConfigFile);
					}
					if (!loadSuccessfull) {
						printConnectionErrorAndTryAgain(null);

						continue;

					}
				}

				appConfig = MyApplication.getInstance().getAppConfig();
				fileDao = DAOFactory.getInstance().getFileDAO();

				try {

					// Both images of every category are checked. The first IOException stops the
					// loop and restarts the whole sequence, config download included.
					for (PlaceTypeStructure type : appConfig.global.poiCategory) {
						File listFile;
						String listImageUrl;
						listFile = fileDao.getListImageTypeFile(type.id);
						listImageUrl = type.getListImageUrl();
						downloadFile(listImageUrl, listFile,
								type.imageListTimestamp);

						File mapFile;
						String mapImageUrl;
						mapFile = fileDao.getMapImageTypeFile(type.id);
						mapImageUrl = type.getMapImageUrl();
						downloadFile(mapImageUrl, mapFile,
								type.imageMapTimestamp);

					}

				} catch (IOException e) {

					printConnectionErrorAndTryAgain(null);

					continue;
				}

				try {

					Location myLocation = LocationHelper.getCoarseLocation();
					if (myLocation == null) {
						myLocation = LocationHelper.getDefaultLocation();
					}

					PlaceListCache placeListCache = 	DAOFactory.getInstance().getPlaceDAO().getPlaceListCache();
										
					int cacheStatus = placeListCache.getStatus(myLocation);
										
					if (cacheStatus == PlaceListCache.RELOAD_REQUIRED || cacheStatus == PlaceListCache.RELOAD_RECOMMENDED) {
						placeListCache.reloadCache(myLocation, null);
					}

					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
					}

				} catch (IOException e) {

					// When no network is connected, the task waits for connectivity and retries
					// without showing the server error. When a network is connected, it shows the
					// server error and pauses for 1 second before retrying.
					if (!waitForConnectionIfNeeded()) {
						printConnectionErrorAndTryAgain(e);
					}

					continue;
				}

				return true;
			}

			// Reached only after cancellation, and in that case onPostExecute is not called.
			return false;
		}

		private void downloadFile(String url, File typeFile, long imageListTimestamp) throws IOException {
			// lastModified is in milliseconds and is divided by 1000 to compare with the
			// timestamp. Example: 1,500,000,000,000 ms becomes 1,500,000,000 s; a timestamp of
			// 1,500,000,100 is newer, so the file is downloaded again.
			long typeFileLastModified = typeFile.lastModified() / 1000;
			if (!typeFile.exists() || typeFileLastModified < imageListTimestamp) {
				AjaxCallback<File> fileCb = new AjaxCallback<File>();
				fileCb.url(url).fileCache(false).memCache(false);
				aq.download(url, typeFile, fileCb);
				fileCb.block();
				if (fileCb.getResult() == null) {
					// A failed download becomes an IOException that carries the callback's status
					// message.
					throw new IOException(fileCb.getStatus().getMessage());
				}
			}
		}

		/**
		 * The exception message is added in parentheses when there is one. The 1-second sleep
		 * spaces out the retries of the loop.
		 */
		public void printConnectionErrorAndTryAgain(IOException e) {

			String exceptionMessage = "";
			if (e != null) {
				Log.e(MyApplication.LOG_TAG, "Connection error", e);
				if (e.getMessage() != null) {
					exceptionMessage = " (" + e.getMessage() + ")";
				}

			}
			publishProgress(getString(R.string.start_activity_server_error)
					+ exceptionMessage);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}

		}

		/**
		 * Always shows the connection error first. Returns true only if no active connected
		 * network was found, and in that case it waits on the lock.
		 */
		public boolean waitForConnectionIfNeeded() {
			boolean waited = false;
			publishProgress(getString(R.string.start_activity_connection_error));

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager.getActiveNetworkInfo() == null
					|| !connManager.getActiveNetworkInfo().isConnected()) {
				waited = true;
				synchronized (connectionChangeSemafor) {
					try {
						// Waits at most 1,000,000 ms, about 16.7 minutes, unless the receiver
						// wakes it. Checked again under the lock, so a change that came after the
						// first check is not missed.
						if (connManager.getActiveNetworkInfo() == null
								|| !connManager.getActiveNetworkInfo().isConnected()) {
							connectionChangeSemafor.wait(1000000);
						}
					} catch (InterruptedException e) {
					}

				}
				// An empty array takes onProgressUpdate's else branch, which hides the error
				// layout again.
				publishProgress(new String[] {});

			}
			return waited;
		}

		@Override
		protected void onProgressUpdate(String... message) {

			// A non-empty message shows the error text and the progress bar and hides the version
			// and developer texts.
			if (message.length > 0 && message[0] != null) {

				TextView errorTextView = (TextView) findViewById(R.id.textViewError);
				ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
				errorTextView.setText(message[0]);

				if (actualProgress < 0) {
					progress.setIndeterminate(true);
				} else {
					progress.setIndeterminate(false);
					progress.setProgress(actualProgress);

				}

				switchProgressBarLayoutVisibility(true);
			} else {
				switchProgressBarLayoutVisibility(false);
			}

		}

		/**
		 * The error layout and the two texts are always given opposite visibility, INVISIBLE
		 * rather than GONE.
		 */
		private void switchProgressBarLayoutVisibility(boolean visible) {
			RelativeLayout errorLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);

			TextView versionText = (TextView) findViewById(R.id.version);
			TextView developerText = (TextView) findViewById(R.id.developer);

			int errorLayoutVisibility;
			int textsVisibility;

			if (visible) {
				errorLayoutVisibility = RelativeLayout.VISIBLE;
				textsVisibility = RelativeLayout.INVISIBLE;
			} else {
				errorLayoutVisibility = RelativeLayout.INVISIBLE;
				textsVisibility = RelativeLayout.VISIBLE;
			}
			versionText.setVisibility(textsVisibility);
			developerText.setVisibility(textsVisibility);
			errorLayout.setVisibility(errorLayoutVisibility);
		}

		@Override
		protected void onPostExecute(Boolean finished) {

			// Opens the home screen whatever the result; this runs only when the task was not
			// cancelled.
			openPlaceListActivity();
		}
	}

	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
		// Styling errors are swallowed so that they cannot stop the splash screen.
		if (conf != null) {
			try {

				StyleManager.background(findViewById(R.id.main_layout));

				StyleManager.text((TextView) findViewById(R.id.version));
				StyleManager.text((TextView) findViewById(R.id.developer));

				StyleManager.text((TextView) findViewById(R.id.textViewError));

			} catch (Exception e) {
				// nothing critical
			}
		}

	}

}
