/*
 * Opens a web view with driving directions from the device's last network-based location to the
 * latitude and longitude passed as the "lat" and "lng" extras. It also registers a listener on the
 * network provider that only logs fixes and provider changes, and removes it in onDestroy. The
 * directions page is loaded once in onCreate; later fixes do not change it.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

public class GoogleMapActivity extends Activity {
	private static final String TAG = "torvenor-GoogleMapActivity";
	private static final String MAP_URL = "http://gmaps-samples.googlecode.com/svn/trunk/articles-android-webmap/simple-android-map.html";

	private String mLatDest;
	private String mLonDest;
	private LocationListener locationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Disable application title
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mLatDest = getIntent().getExtras().getString("lat");
		mLonDest = getIntent().getExtras().getString("lng");

		WebView mapview = new WebView(this);
		mapview.getSettings().setJavaScriptEnabled(true);
		LinearLayout linear = new LinearLayout(this);
		// The same fill-parent params are used for both views, so the web view fills the layout
		// and the layout fills the window.
		LinearLayout.LayoutParams lyp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		mapview.setLayoutParams(lyp1);
		linear.setLayoutParams(lyp1);
		linear.addView(mapview);
		setContentView(linear);

		// Set gps listener
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
			// Called when a new location is found by the network location
			// provider.

				Log.w("Torvenor", "localizacion cambiada:" + location.getLatitude()
					+ ":" + location.getLongitude());
			}

			public void onStatusChanged(String provider, int status,
				Bundle extras) {
				Log.w("LOC", "estado cambiado: " + provider + ":" + status);
			}

			public void onProviderEnabled(String provider) {
				Log.w("LOC", "Proveedor activado: " + provider);
			}

			public void onProviderDisabled(String provider) {
				Log.w("LOC", "Proveedor desactivado: " + provider);
			}
		};

		// This only warns with a toast. Locations still come from the network provider, not GPS.
		if (!locationManager
			.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(getApplicationContext(), "GPS no activo",
				Toast.LENGTH_LONG).show();
		}

		// A minimum time and distance of zero request every update, and the listener only logs
		// them.
		locationManager.requestLocationUpdates(
			LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);

		// The list holds only enabled providers, each logged with its current state.
		List<String> items = locationManager.getProviders(true);
		for (String s : items) {
			locationManager.getProvider(s);
			Log.w("PROV", "Proveedor: " + s + " enabled "
				+ locationManager.isProviderEnabled(s));
		}

		Location location = locationManager
			.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// With no cached fix, the start stays at latitude 0, longitude 0.
		double lat = 0.0, lng = 0.0;
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		} else {
			Log.w("GPS", "No avaliable location");
		}
		String dest = "Destino: " + mLatDest + "," + mLonDest;
		Log.w(TAG, dest);
		// Coordinates are joined as plain text. With a fix of 40.4, -3.7 and extras "41.3" and
		// "2.1", the query becomes saddr=40.4,-3.7&daddr=41.3,2.1.
		String urlMap = "http://maps.google.com/maps?saddr=" + lat + "," + lng
				+ "&daddr=" + mLatDest + "," + mLonDest;
		 mapview.loadUrl(urlMap);

	}

	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
