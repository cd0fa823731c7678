/*
 * OverlayItem that also carries an arbitrary tag; GoogleItemizedOverlay reads the tag on tap to
 * choose between opening a place and zooming to a cluster.
 */
package eu.calrator.coupani.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class GoogleOverlayItem extends OverlayItem {

	private Object tag;
	
	public GoogleOverlayItem(final GeoPoint aGeoPoint, final String aTitle, final String aDescription, final Object gTag) {
		super(aGeoPoint, aTitle, aDescription);
		
		tag = gTag;
	}
	
	public void setTag(final Object gTag) {
		tag = gTag;
	}
	
	public Object getTag() {
		return tag;
	}
}
