/*
 * Bridges the Maps overlay touch hook to a GestureDetector. The MapView passes each touch to its
 * overlays in turn, this overlay feeds it to the one detector it owns, and the detector calls back
 * the listener given at construction.
 */
package eu.calrator.coupani.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Hands the map's touch events to a GestureDetector, so its listener sees gestures on the map
 * such as a long press.
 */
public class GestureDetectorOverlay extends Overlay {
	private final GestureDetector gestureDetector;

	public GestureDetectorOverlay(final Context gContext, final GestureDetector.OnGestureListener gListener) {
		gestureDetector = new GestureDetector(gContext, gListener);
	}

	/**
	 * Changes only whether holding a finger still reports onLongPress; the other gestures reach
	 * the listener either way.
	 */
	public void setIsLongpressEnabled(final boolean gIsLongpressEnabled) {
		gestureDetector.setIsLongpressEnabled(gIsLongpressEnabled);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		// The detector keeps state between calls, so it must see every event of a gesture, from
		// down to up, to recognise it.
		gestureDetector.onTouchEvent(event);
		// Never consumes, so the other overlays and the map still get every event.
		return false;
	}
}
