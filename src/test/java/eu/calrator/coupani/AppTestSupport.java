/*
 * Shared setup for the app's Robolectric tests. prepare puts the stub server, a location fix and
 * optionally the stored config in place, and start or home build on it to reach the home screen
 * either the way the app does or directly. idleUntil is the wait used wherever a background task
 * must finish, while follow, touch and rows drive and read the UI. All of it runs on the test
 * thread, which under Robolectric is also the main thread.
 */
package eu.calrator.coupani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.activity.StartActivity;
import eu.calrator.vozejkmap.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the phone and the network give the app under Robolectric: the stub server, a location
 * fix, and a main looper that keeps running while the app's background tasks wait on the server.
 */
public class AppTestSupport {

	/** Near LocationHelper.getDefaultLocation, accurate enough for the place list's cache. */
	public static final double LAT = 49.7437;
	public static final double LNG = 15.3388;

	/** Starts the stub server, gives the phone a location fix and the app its stored config. */
	public static void prepare(boolean gWithConfig) throws Exception {
		StubServer.ensureRunning();
		Context context = MyApplication.getInstance();
		// The shadow of the app's LocationManager lets the test enable providers and feed fixes.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LNG);
		location.setAccuracy(20f);
		// Stamped with the current wall time, like a fix just taken.
		location.setTime(System.currentTimeMillis());
		// Both providers are enabled and each gets its own copy of the fix, so whichever one the
		// app asks reports the same point under its own provider name.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			slm.setProviderEnabled(provider, true);
			Location l = new Location(location);
			l.setProvider(provider);
			slm.simulateLocation(l);
		}
		if (gWithConfig) {
			// Fetches the config from the stub server at the URL the app itself uses and writes it
			// to the app's config file, so the app finds it already stored.
			InputStream in = new URL(eu.calrator.coupani.aquery.UrlHelper.getApplicationConfigUrl()).openStream();
			FileOutputStream out = new FileOutputStream(MyApplication.getInstance().getAppConfigFile());
			in.transferTo(out);
			out.close();
			in.close();
		}
	}

	/** The app's own start: StartActivity loads the config, icons and places, then HomeActivity opens. */
	public static HomeActivity start() throws Exception {
		prepare(false);
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// StartActivity finishes once its loading is done; up to 60 s of looper rounds are allowed
		// for it.
		if (!idleUntil(() -> start.isFinishing(), 60000)) {
			throw new AssertionError("StartActivity never finished");
		}
		// HomeActivity is built from the intent StartActivity actually started, so its extras
		// reach it.
		return follow(start, HomeActivity.class).get();
	}

	/** The home screen (list tab) with its places loaded, the config already stored. */
	public static HomeActivity home() throws Exception {
		prepare(true);
		// The config is already stored, so HomeActivity is started directly, without
		// StartActivity.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.place_list);
		// Waits for at least one row; an empty place list fails the test.
		if (!idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000)) {
			throw new AssertionError("no places listed");
		}
		return home;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean idleUntil(Callable<Boolean> gCondition, long gTimeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + gTimeoutMillis;
		while (System.currentTimeMillis() < end) {
			// Each round runs everything queued on the main looper, including results posted by
			// background threads, then checks the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (gCondition.call()) {
				return true;
			}
			// Sleeping gives background threads time to answer before the next round. A timeout of
			// 0 or less returns false without any round.
			Thread.sleep(20);
		}
		return false;
	}

	/** Hands the view one touch event at (gX, gY) of a gesture that began at gDownTime. */
	public static void touch(View gView, int gAction, long gDownTime, float gX, float gY) {
		// Sharing gDownTime between a down and an up makes them one gesture, such as a tap; the
		// event time is taken now.
		MotionEvent event = MotionEvent.obtain(gDownTime, SystemClock.uptimeMillis(), gAction, gX, gY, 0);
		gView.dispatchTouchEvent(event);
		// The view is done with the event once dispatch returns, so it goes back to the pool.
		event.recycle();
	}

	/** Starts the activity that the given one started last, or fails. */
	public static <T extends Activity> ActivityController<T> follow(Activity gFrom, Class<T> gClass) {
		Intent next = shadowOf(gFrom).getNextStartedActivity();
		// Fails both when nothing was started and when another activity was.
		// getNextStartedActivity also takes the intent off the queue, so a second call sees the
		// next one.
		if (next == null || !next.getComponent().getClassName().equals(gClass.getName())) {
			throw new AssertionError("expected " + gClass.getSimpleName() + " to start, got " + next);
		}
		// Built from the captured intent and run through setup, which creates, starts and resumes
		// it.
		return Robolectric.buildActivity(gClass, next).setup();
	}

	/** The texts of a list's rows (each row's TextViews joined by " | "), laid out as a screen. */
	public static List<String> rows(ListView gList) {
		// A ListView only makes children for the rows that fit, so the exact 480 x 4000 px size
		// gives room for many rows; rows below 4000 px are not read.
		gList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		gList.layout(0, 0, 480, 4000);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < gList.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(gList.getChildAt(i), row);
			result.add(row.toString());
		}
		return result;
	}

	private static void texts(View gView, StringBuilder gOut) {
		if (gView instanceof TextView && gView.getVisibility() == View.VISIBLE && ((TextView) gView).getText().length() > 0) {
			// Texts are joined in depth-first order, e.g. "A" then "B" gives "A | B". Only a
			// TextView's own visibility is checked, and empty texts are skipped.
			gOut.append(gOut.length() > 0 ? " | " : "").append(((TextView) gView).getText());
		}
		if (gView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) gView).getChildCount(); i++) {
				texts(((ViewGroup) gView).getChildAt(i), gOut);
			}
		}
	}
}
