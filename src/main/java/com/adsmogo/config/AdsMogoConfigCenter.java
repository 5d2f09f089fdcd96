/*
 * Holds the config data list and a context, and reads the device's last known position from the
 * location providers.
 */
package com.adsmogo.config;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.adsmogo.util.L;

public class AdsMogoConfigCenter {

	public final AdsMogoConfigDataList adsMogoConfigDataList = new AdsMogoConfigDataList();

	private final Context context;

	public AdsMogoConfigCenter(Context context) {
		this.context = context;
	}

	/** "latitude,longitude" of the last known location, or "" when there is none. */
	public String getLatitudeAndlongitude() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers are tried, in the order the manager lists them, and the first
			// with a fix wins. For example, 28.25 and 112.5 give "28.25,112.5".
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location.getLatitude() + "," + location.getLongitude();
				}
			}
		} catch (SecurityException e) {
			L.e("AdsMOGO SDK", "no location permission: " + e);
		}
		return "";
	}
}
