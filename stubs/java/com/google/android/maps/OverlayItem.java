// Plain stand-in of the Google Maps add-on's OverlayItem (the add-on is not in any registry):
// a point with an optional own marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	Drawable marker;

	/**
	 * Title and snippet are dropped here; the Maps class keeps them for getTitle and getSnippet.
	 */
	public OverlayItem(final GeoPoint gPoint, final String gTitle, final String gSnippet) {
		point = gPoint;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * Its bounds are relative to the point's pixel; null keeps the overlay's default marker.
	 */
	public void setMarker(final Drawable gMarker) {
		marker = gMarker;
	}
}
