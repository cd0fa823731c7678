/*
 * Converts between four coordinate forms: PointF with x as longitude and y as latitude in degrees,
 * GeoPoint and Point holding microdegrees as ints, and Location. Example: latitude 50.5 becomes
 * 50500000 microdegrees, and the int casts truncate toward zero. Each Location built here is
 * stamped with the current time, and its provider name depends on the source type.
 */
package eu.calrator.coupani.tool;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

public class CoordinateConvertor {
	
	public static GeoPoint pointFToGeoPoint(PointF gPointF) {
		return new GeoPoint((int) (gPointF.y * 1E6), (int) (gPointF.x * 1E6));
	}
	
	public static PointF locationToPointF(Location gLocation) {
		return new PointF((float) gLocation.getLongitude(), (float) gLocation.getLatitude());
	}
	
	public static Location pointFToLocation(PointF gPointF) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLongitude(gPointF.x);
		l.setLatitude(gPointF.y);
		l.setTime(System.currentTimeMillis());
		return l;
	}
	
	public static Location geoPointToLocation(GeoPoint gPoint) {
		Location l = new Location("APP");
		l.setLatitude(gPoint.getLatitudeE6() / 1E6);
		l.setLongitude(gPoint.getLongitudeE6() / 1E6);
		l.setTime(System.currentTimeMillis());	
		return l;
	}
	

	/**
	 * Point x is read as longitude and y as latitude, both in microdegrees.
	 */
	public static Location pointToLocation(Point gCoordinate) {
		Location l = new Location("APP");
		l.setLatitude(gCoordinate.y / 1E6);
		l.setLongitude(gCoordinate.x / 1E6);
		l.setTime(System.currentTimeMillis());	
		return l;
	}
	
	
	public static PointF geoPointToPointF(GeoPoint gGeoPoint) {
		return new PointF(gGeoPoint.getLongitudeE6() / 1E6F, gGeoPoint.getLatitudeE6() / 1E6F);
	}

}
