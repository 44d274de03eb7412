/*
 * Shows a map in one of two modes, chosen by whether the "extralat" extra is present. Without it,
 * the activity asks the network provider for location, shows a loader until the first fix, centres
 * and marks that fix, then stops updates; the send button returns the fix as the activity result.
 * With it, the "extralat" and "extralng" strings are parsed and shown with a marker, the send
 * button is hidden and map gestures are enabled.
 */
package mobi.ixtevan.foochat;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.ixtevan.foochat.base.BaseActivity;

public class MyMapActivity extends BaseActivity implements LocationListener,
		View.OnClickListener {

	private LocationManager locationManager;
	/**
	 * Minimum time in milliseconds between network location updates, passed to
	 * requestLocationUpdates.
	 */
	private static final long MIN_TIME = 400;
	/**
	 * Minimum movement in metres before another update is delivered.
	 */
	private static final float MIN_DISTANCE = 1000;
	/**
	 * Static, so it is shared by every instance of this activity; assigned in GUI.
	 */
	static GoogleMap map;
	private LatLng currentLatlng;
	private Button sendButton;

	static double curLat = 0;
	static double curLng = 0;
	/**
	 * True when a location came in through the intent; set in preGUI before GUI reads it.
	 */
	private boolean setlocation = false;

	@Override
	public void preGUI(Bundle savedInstanceState) {
		super.preGUI(savedInstanceState);
		isCancellable = true;

		if (getIntent().getStringExtra("extralat") != null) {
			setlocation = true;
		}
		Log.v("messages", "setlocation=" + setlocation);
		// Updates are requested only in pick mode, so locationManager stays null when a location
		// was given.
		if (!setlocation) {
			// Get the location manager
			locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE,
					this);
		}
	}

	@Override
	public void GUI(Bundle savedInstanceState) {
		sendButton = (Button) findViewById(R.id.sendbutton);
		sendButton.setOnClickListener(this);
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapview)).getMap();
		// Pick mode shows the my-location layer and disables gestures, so the user cannot move the
		// camera away from the fix; a given location gets the reverse.
		map.setMyLocationEnabled(!setlocation);
		map.getUiSettings().setAllGesturesEnabled(setlocation);
		if (!setlocation) {
			showLoader();
		} else {
			sendButton.setVisibility(View.INVISIBLE);
			// The incoming extras are strings parsed with Double.parseDouble, which throws
			// NumberFormatException on non-numeric text; the result sent back in onClick uses
			// double extras instead.
			double lat = Double.parseDouble(getIntent().getStringExtra(
					"extralat"));
			double lng = Double.parseDouble(getIntent().getStringExtra(
					"extralng"));
			LatLng latlng = new LatLng(lat, lng);
			setMapPosition(latlng);
		}
	}

	/**
	 * Closing the activity's dialog also closes the activity.
	 */
	@Override
	public void onDialogDismissed() {
		super.onDialogDismissed();
		finish();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only pick mode showed the loader in GUI, so only it hides it here.
		if (!setlocation) {
			hideLoader();
		}

		currentLatlng = new LatLng(location.getLatitude(),
				location.getLongitude());
		setMapPosition(currentLatlng);
		// Stop the update if it is not needed anymore
		locationManager.removeUpdates(this);
	}

	/**
	 * Each call animates the camera to zoom level 15 and adds another marker at the point.
	 */
	private void setMapPosition(LatLng latlng) {
		// Zoom into the current location
		CameraUpdate update = CameraUpdateFactory
				.newLatLngZoom(latlng, 15);
		map.animateCamera(update);

		map.addMarker(new MarkerOptions()
				.title("Current Location").snippet("").position(latlng));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left before the first fix: the updates asked for in preGUI stop here.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public int getContentView(Bundle savedInstanceState) {
		return R.layout.activity_mymap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendbutton:
			// Before the first fix currentLatlng is null, so the send button does nothing.
			if (currentLatlng != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("extralat", currentLatlng.latitude);
				returnIntent.putExtra("extralng", currentLatlng.longitude);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			break;
		}

	}

}
