/*
 * Plain stand-in for the analytics tracker library, which is an outside service. It sends
 * nothing anywhere; it only logs the page names it is given. It has just the members the app calls.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String gAccountId, int gDispatchPeriod, Context gContext) {
	}

	/**
	 * The custom variable is dropped here, so later page views don't carry it.
	 */
	public void setCustomVar(int gIndex, String gName, String gValue, int gScope) {
	}

	public void trackPageView(String gPageUrl) {
		Log.d(TAG, "page view " + gPageUrl);
	}

	public void stopSession() {
	}
}
