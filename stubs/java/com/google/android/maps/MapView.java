// Plain stand-in of the Google Maps add-on's MapView (the add-on is not in any registry): no
// tiles, just a centre and a zoom level. It draws its overlays and hands them touch events; a
// drag pans the map and a tap reaches the overlays' onTap. Usable from a layout without any
// Maps attribute.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MAX_ZOOM_LEVEL = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private ZoomButtonsController zoomButtonsController;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragged;

	public MapView(final Context gContext, final AttributeSet gAttrs) {
		super(gContext, gAttrs);
		touchSlop = ViewConfiguration.get(gContext).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * Drawn in this order; touch events and taps go the other way, from the last one.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Fixed at 21 here; the Maps class gives the highest level available at the current centre.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM_LEVEL;
	}

	/**
	 * Microdegrees from the top to the bottom edge of the view; 0 before it has a size.
	 */
	public int getLatitudeSpan() {
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return projection.fromPixels(getWidth(), 0).getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6();
	}

	/**
	 * Only the background colour shows the layer: there are no tiles.
	 */
	public void setSatellite(final boolean gSatellite) {
		satellite = gSatellite;
		invalidate();
	}

	/**
	 * Nothing to do: the zoom buttons are never shown.
	 */
	public void setBuiltInZoomControls(final boolean gOn) {
	}

	/**
	 * Its getZoomControls() gives a ZoomControls of its own, which the framework's controller
	 * gives only on a device (under Robolectric it gives null); the controls are not shown.
	 */
	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			final ZoomControls zoomControls = new ZoomControls(getContext());
			zoomButtonsController = new ZoomButtonsController(this) {
				@Override
				public View getZoomControls() {
					return zoomControls;
				}
			};
		}
		return zoomButtonsController;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 60, 40) : Color.rgb(230, 226, 218));
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
	}

	/**
	 * The overlays get the event from the last one until one consumes it. Otherwise a drag beyond
	 * the touch slop pans the map, and an up event without a drag, before the long press timeout,
	 * is a tap at that pixel.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			downX = lastX = x;
			downY = lastY = y;
			dragged = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (dragged || Math.hypot(x - downX, y - downY) > touchSlop || event.getPointerCount() > 1) {
				dragged = true;
				center = projection.fromPixels((int) (getWidth() / 2 - (x - lastX)), (int) (getHeight() / 2 - (y - lastY)));
				invalidate();
			}
			lastX = x;
			lastY = y;
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (!dragged && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				final GeoPoint p = projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		}
		return true;
	}
}
