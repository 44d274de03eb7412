/*
 * Stand-in for the Google Analytics SDK for Android v3 (com.google.analytics.tracking.android),
 * which no package registry serves and whose service is retired. It keeps, with the called members
 * only, the hits it is handed, so a test can read them; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one tracker per tracking id.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context ctx) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = trackers.get(trackingId);
		if (t == null) {
			t = new Tracker(trackingId);
			trackers.put(trackingId, t);
		}
		return t;
	}
}
