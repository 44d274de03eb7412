/*
 * Stand-in for the Google Analytics SDK for Android v3 (com.google.analytics.tracking.android),
 * which no package registry serves and whose service is retired. It keeps, with the called members
 * only, the hits it is handed, so a test can read them; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds parameters set on it and keeps each hit sent through it, merged with those parameters
 * (the hit's own values win).
 */
public class Tracker {
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		if (trackingId != null) {
			params.put("&tid", trackingId);
		}
	}

	public void set(String key, String value) {
		params.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> h = new HashMap<String, String>(params);
		h.putAll(hit);
		hits.add(h);
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
