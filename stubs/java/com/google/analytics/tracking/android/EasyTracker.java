/*
 * Stand-in for the Google Analytics SDK for Android v3 (com.google.analytics.tracking.android),
 * which no package registry serves and whose service is retired. It keeps, with the called members
 * only, the hits it is handed, so a test can read them; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * The application's one tracker. activityStart and activityStop mark an activity's visible span;
 * no automatic hits are kept for them.
 */
public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker() {
		super(null);
	}

	public static synchronized EasyTracker getInstance(Context ctx) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
