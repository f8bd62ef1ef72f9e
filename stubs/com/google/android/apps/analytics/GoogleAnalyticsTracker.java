/*
 * A small stand-in for Google's analytics tracker, written for this project: it sends nothing and
 * logs each event instead.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * One tracker per process: start a session, track events, dispatch, stop.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker sInstance;

	private String mAccountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void start(String accountId, Context context) {
		mAccountId = accountId;
		Log.i(TAG, "start " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + mAccountId + ": " + category + ", " + action + ", " + label + ", " + value);
	}

	/**
	 * This stub always returns true and sends nothing; the library sends the stored events to
	 * Google Analytics and may return false.
	 */
	public boolean dispatch() {
		Log.i(TAG, "dispatch " + mAccountId);
		return true;
	}

	public void stop() {
		Log.i(TAG, "stop " + mAccountId);
		mAccountId = null;
	}
}
