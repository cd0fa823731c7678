// Plain stand-in of the Google Maps add-on's Projection (the add-on is not in any registry):
// Web Mercator with 256-pixel tiles, from the MapView's current centre, zoom and size.
package com.google.android.maps;

import android.graphics.Point;

/**
 * A concrete class here; in the Maps add-on Projection is an interface, which code can implement
 * but not extend.
 */
public class Projection {
	private final MapView mapView;

	Projection(final MapView gMapView) {
		mapView = gMapView;
	}

	private static double worldSize(final int gZoom) {
		return 256.0 * (1 << gZoom);
	}

	private static double worldX(final GeoPoint gPoint, final double gSize) {
		return (gPoint.getLongitudeE6() / 1E6 + 180) / 360 * gSize;
	}

	private static double worldY(final GeoPoint gPoint, final double gSize) {
		final double sin = Math.sin(Math.toRadians(gPoint.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * gSize;
	}

	/**
	 * The point under pixel (x, y) of the view; (0, 0) is its top left corner.
	 */
	public GeoPoint fromPixels(final int x, final int y) {
		final double size = worldSize(mapView.zoom);
		final double wx = worldX(mapView.center, size) + x - mapView.getWidth() / 2.0;
		final double wy = worldY(mapView.center, size) + y - mapView.getHeight() / 2.0;
		final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / size * 360 - 180) * 1E6));
	}

	/**
	 * The view's pixel of a point, written into out (a new Point when out is null).
	 */
	public Point toPixels(final GeoPoint in, Point out) {
		final double size = worldSize(mapView.zoom);
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in, size) - worldX(mapView.center, size) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in, size) - worldY(mapView.center, size) + mapView.getHeight() / 2.0);
		return out;
	}
}
