package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps v2's UiSettings (not served by any registry here): keeps whether the
 * map answers gestures.
 */
public final class UiSettings {

	private boolean gestures = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public boolean isAllGesturesEnabled() {
		return gestures;
	}
}
