// Plain stand-in of the Google Maps add-on's MyLocationOverlay (the add-on is not in any registry):
// gives the LocationManager's last known location while enabled; it draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private boolean enabled;

	public MyLocationOverlay(final Context gContext, final MapView gMapView) {
		locationManager = (LocationManager) gContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Always true here, even with no provider enabled; the Maps class returns false when no
	 * location source could be enabled.
	 */
	public boolean enableMyLocation() {
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		enabled = false;
	}

	public void disableCompass() {
	}

	/**
	 * The last known location of the first enabled provider that has one; null when none.
	 */
	public GeoPoint getMyLocation() {
		if (enabled) {
			for (final String provider : locationManager.getProviders(true)) {
				final Location l = locationManager.getLastKnownLocation(provider);
				if (l != null) {
					return new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
				}
			}
		}
		return null;
	}
}
