// Plain stand-in of the Google Maps add-on's MapController (the add-on is not in any registry):
// moves and zooms its MapView at once, without animation.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(final MapView gMapView) {
		mapView = gMapView;
	}

	public void setCenter(final GeoPoint gPoint) {
		mapView.center = gPoint;
		mapView.invalidate();
	}

	/**
	 * Clamped to 1..getMaxZoomLevel(); returns the zoom level set.
	 */
	public int setZoom(final int gZoomLevel) {
		mapView.zoom = Math.max(1, Math.min(gZoomLevel, mapView.getMaxZoomLevel()));
		mapView.invalidate();
		return mapView.zoom;
	}

	/**
	 * Centres on the point, then runs the Runnable (at once: there is no animation).
	 */
	public void animateTo(final GeoPoint gPoint, final Runnable gRunnable) {
		setCenter(gPoint);
		gRunnable.run();
	}

	/**
	 * The highest zoom level whose visible spans hold both given spans (microdegrees).
	 */
	public void zoomToSpan(final int gLatSpanE6, final int gLonSpanE6) {
		mapView.zoom = mapView.getMaxZoomLevel();
		while (mapView.zoom > 1 && (mapView.getLatitudeSpan() < gLatSpanE6 || mapView.getLongitudeSpan() < gLonSpanE6)) {
			mapView.zoom--;
		}
		mapView.invalidate();
	}
}
