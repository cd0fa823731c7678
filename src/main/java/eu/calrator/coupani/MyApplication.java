/*
 * The Application subclass publishes itself as a static singleton on creation and prepares AQuery,
 * a metre distance formatter and the Config preferences wrapper. In non-debug builds it also sets
 * up a Google Analytics tracker. Analytics sessions start on demand in startSession or pageView.
 * They end one minute after stopSession through a delayed handler message, which a later page view
 * or startSession cancels. The application config is read lazily with Gson from a JSON file in
 * internal storage. Further helpers expose the build date, version name, credential saving and
 * email validation.
 */
package eu.calrator.coupani;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;

import eu.calrator.coupani.aquery.AQueryFactory;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.tool.DistanceFormater;
import eu.calrator.coupani.tool.DistanceFormaterMeters;
import eu.calrator.vozejkmap.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Maintains Application specific constants (config, version etc...)
 */
public class MyApplication extends Application {

	/**
	 * One minute in milliseconds, the wait between stopSession and the actual end of the analytics
	 * session.
	 */
	private static final int DELAY = 60000;
	public static final String LOG_TAG = "KdeSeKoupat";
	private static MyApplication instance;
	private String APPLICATION_CONFIG_FILE = "application-config.json";
	private SimpleDateFormat appBuildDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
	private ApplicationConfig appConfig;
	private Config config;
	private DistanceFormater distanceFormater;
	// Google analytics
	protected GoogleAnalyticsTracker tracker = null;
	/**
	 * Created only when not in debug mode. In debug builds it and tracker stay null, which is why
	 * each analytics method checks Config.DEBUG before using them.
	 */
	private Handler stopSessionHandler = null;
	private boolean sessionIsRunning = false;
	// Pattern used to validate e-mail addresses
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before Config is touched, because Config's static fields call getInstance()
		// while initialising.
		instance = this;
		AQueryFactory.init();
		distanceFormater = new DistanceFormaterMeters();

		config = new Config(this);
		if (!Config.DEBUG) {
			tracker = GoogleAnalyticsTracker.getInstance();

			// Receives the delayed message with what 0 posted by stopSession. removeMessages(0) in
			// startSession and pageView cancels it before it arrives.
			stopSessionHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					tracker.stopSession();
					sessionIsRunning = false;
					return true;
				}
			});
		}
	}

	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public DistanceFormater getDistanceFormater() {
		return distanceFormater;
	}

	public Config getConfig() {
		return config;
	}

	public ApplicationConfig getAppConfig() {
		// Loaded once and then cached. If loading fails, appConfig stays null, null is returned,
		// and the file is tried again on the next call.
		if (appConfig == null) {
			loadApplicationConfigFromFile(getAppConfigFile());
		}
		return appConfig;
	}

	/**
	 * @param gConfigFile
	 * @return true if loaded and false otherwise ...
	 */
	public boolean loadApplicationConfigFromFile(File gConfigFile) {

		boolean result;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(gConfigFile))) {
			Gson gson = AQueryFactory.newGson();
			ApplicationConfig loadedConfig = gson.fromJson(reader, ApplicationConfig.class);
			// Gson yields null for an empty file, which counts as a failure and keeps any
			// previously loaded config.
			if (loadedConfig != null) {
				appConfig = loadedConfig;
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error when parsing config file.", e);
			result = false;
		}
		return result;
	}

	public File getAppConfigFile() {
		return new File(getFilesDir(), APPLICATION_CONFIG_FILE);
	}

	public Date getApplicationBuildDate() {
		String stringBuildDate = getString(R.string.app_build_date);
		Date result;
		try {
			result = appBuildDateFormater.parse(stringBuildDate);
		} catch (ParseException e) {
			// An unparseable build date falls back to one millisecond after the epoch.
			result = new Date(1);
			Log.e(getClass().getName(), "Error when parsing app_build_date");
		}
		return result;
	}

	public String getApplicationVersion() {
		// Stays empty when the package info cannot be found.
		String result = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	

	/**
	 * Starts new session for google analytics.
	 */
	public void startSession() {
		if (!Config.DEBUG) {
			// A repeated call while a session runs only cancels a pending stop, keeping the
			// current session alive.
			if (!sessionIsRunning) {
				tracker.startNewSession(Config.GOOGLE_ANALYTICS_ID, 20, this);
				tracker.setCustomVar(1, "Version", getApplicationVersion(), 2);
				sessionIsRunning = true;
			} else {
				stopSessionHandler.removeMessages(0);
			}

		}
	}

	/**
	 * Stops session after one minute (if no title is called before).
	 */
	public void stopSession() {
		if (!Config.DEBUG) {
			stopSessionHandler.sendEmptyMessageDelayed(0, DELAY);
		}
	}

	/**
	 * Sends pageView message to google analytics.
	 * 
	 * @param pageView Defines the path of page request.
	 */
	public void pageView(String pageView) {
		// Paths without a leading "/" throw in debug builds and are silently ignored otherwise.
		if (!pageView.startsWith("/")) {
			if (Config.DEBUG) {
				throw new RuntimeException("Page name have to start with \"/\"");
			}
		} else {
			if (!Config.DEBUG) {
				// A page view restarts a stopped session or cancels a pending stop, so activity
				// within the minute keeps the session going.
				if (!sessionIsRunning) {
					startSession();
				} else {
					stopSessionHandler.removeMessages(0);
				}
				tracker.trackPageView(pageView);
			}
		}
	}
	
	public void saveCredentials(String email, String name)
	{
		getInstance().getConfig().setUserEmail(email);
		getInstance().getConfig().setUserNickName(name);
	}
	
	public boolean validateEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
}
