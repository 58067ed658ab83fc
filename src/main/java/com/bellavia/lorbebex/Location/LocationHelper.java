package com.bellavia.lorbebex.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Gives the newest last known location of the enabled providers, or null when there is none or
 * the app may not read it. The context is the running application's.
 */
public class LocationHelper {
	private static final String LOG_TAG = "LocationHelper";
	private static LocationHelper instance;

	public static synchronized LocationHelper getInstance() {
		if (instance == null) {
			instance = new LocationHelper();
		}
		return instance;
	}

	public Location getLocationValues() {
		Location newest = null;
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (Exception e) {
			// no application yet, or no location permission
			Log.d(LOG_TAG, "getLocationValues() - " + e);
		}
		return newest;
	}
}
