// Plain stand-in of the Google Maps add-on's GeoPoint (the add-on is not in any registry):
// a point in microdegrees.
package com.google.android.maps;

/**
 * No equals is overridden here, unlike the Maps GeoPoint, so equal coordinates don't make equal
 * points.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(final int gLatitudeE6, final int gLongitudeE6) {
		latitudeE6 = gLatitudeE6;
		longitudeE6 = gLongitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
