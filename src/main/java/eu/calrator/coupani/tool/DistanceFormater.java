/*
 * Turns a distance into display text, given either directly in meters or as two coordinates of one
 * of four point types; the flag says whether a unit suffix is appended.
 */
package eu.calrator.coupani.tool;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;

import com.google.android.maps.GeoPoint;

public interface DistanceFormater {


	public String format(float gMeters, boolean gAddUnits);
	
	
	public String format(Point gCoordinate1, Point gCoordinate2, boolean gAddUnits);
	
	
	public String format(PointF gCoordinate1, PointF gCoordinate2, boolean gAddUnits);

	
	public String format(Location gLocation1, Location gLocation2, boolean gAddUnits);


	public String format(GeoPoint gCoordinate1, GeoPoint gCoordinate2, boolean gAddUnits);
	
}
