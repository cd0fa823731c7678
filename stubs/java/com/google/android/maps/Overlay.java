// Plain stand-in of the Google Maps add-on's Overlay (the add-on is not in any registry):
// a layer of a MapView that gets its draw and touch events; by default it does nothing.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
	}

	/**
	 * Returning true consumes the event: the overlays below and the map itself don't see it.
	 */
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		return false;
	}

	/**
	 * A tap at point p; returning true stops the overlays below from getting it.
	 */
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		return false;
	}
}
