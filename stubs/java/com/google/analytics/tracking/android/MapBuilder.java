/*
 * Stand-in for the Google Analytics SDK for Android v3 (com.google.analytics.tracking.android),
 * which no package registry serves and whose service is retired. It keeps, with the called members
 * only, the hits it is handed, so a test can read them; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a hit as a map of Measurement Protocol parameters ("&t" is the hit type). Null values are
 * left out.
 */
public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder put(String key, Object value) {
		if (value != null) {
			map.put(key, String.valueOf(value));
		}
		return this;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().put("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
				.put("&el", label).put("&ev", value);
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder().put("&t", "exception").put("&exd", description)
				.put("&exf", fatal == null ? null : (fatal ? "1" : "0"));
	}

	public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
		return new MapBuilder().put("&t", "timing").put("&utc", category).put("&utt", intervalMillis)
				.put("&utv", name).put("&utl", label);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
