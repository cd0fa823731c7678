/*
 * Map overlay showing exactly one marker, placed at a chosen location and moved to wherever the
 * user taps. A touch down stores its pixel position; on touch up, if the finger moved 5 pixels or
 * less, the up position is projected to a GeoPoint and populate() rebuilds the single item through
 * createItem. getChoosedPoint converts the stored GeoPoint back to a PointF.
 */
package eu.calrator.coupani.map;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import eu.calrator.coupani.tool.CoordinateConvertor;

public class GoogleChooseLocationOverlay extends ItemizedOverlay<OverlayItem>{
	/**
	 * Sole source for the marker position; createItem reads it on every populate.
	 */
	private GeoPoint choosedPoint;
	/**
	 * Null until the first down event, so an up with no earlier down changes nothing.
	 */
	private PointF downActionPixelCoordinates;
	
	@SuppressWarnings("deprecation")
	public GoogleChooseLocationOverlay(final Drawable gMarker, final PointF gDefaultChoosedPosition) {
		super(boundCenterBottom(gMarker));
		
		choosedPoint = CoordinateConvertor.pointFToGeoPoint(gDefaultChoosedPosition);
		
		populate();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
			  
	  switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN: {
	    	downActionPixelCoordinates = new PointF(event.getX(), event.getY());
	    	break;
	    }
	    case MotionEvent.ACTION_UP: {
	    	if (downActionPixelCoordinates != null) {
	    		final float x = event.getX();
	    		final float y = event.getY();

	    		boolean movement = false;
	    		
	    		// Straight-line distance: down (100,100) to up (103,104) is exactly 5, not above
	    		// 5, so it counts as a tap; up (104,104) gives about 5.66 and counts as a drag.
	    		if (Math.sqrt(Math.pow(x - downActionPixelCoordinates.x, 2) + Math.pow(y - downActionPixelCoordinates.y, 2)) > 5 ) {
	    			movement = true;
	    		}
	    		
	    		// There was no significant moving -> set new choosen point.
	    		if (movement == false) {
	    			choosedPoint = mapView.getProjection().fromPixels((int) x, (int) y);
	    			populate();
	    		}
	    	}
	    	break;
	    }
	  }
	  // Returning false leaves the event to the MapView, so drags still pan the map.
	  return false;
	}
	
	/**
	 * Return the current chosen point.
	 */
	public PointF getChoosedPoint() {
		return CoordinateConvertor.geoPointToPointF(choosedPoint);
	}
	
	@Override
	protected OverlayItem createItem(final int i) {
		return new OverlayItem(choosedPoint, "", "");
	}

	@Override
	public int size() {
		// Fixed at one, so populate only ever requests createItem(0).
		return 1;
	}
}
