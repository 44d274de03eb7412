package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps v2's LatLng (not served by any registry here): a point in degrees.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
