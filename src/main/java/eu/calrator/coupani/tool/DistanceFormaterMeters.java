/*
 * Formats distances in meters or kilometers. Each coordinate overload converts both points to
 * Locations, measures with Location.distanceTo and passes the meters to the float overload.
 */
package eu.calrator.coupani.tool;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;

import com.google.android.maps.GeoPoint;

public class DistanceFormaterMeters  implements DistanceFormater {
	
	@Override
	public String format(float gMeters, boolean gAddUnits) {

		String distance;

		String units = "m";
		
		// Above 9999 m the value is shown in whole kilometers, above 100 m in tenths of a
		// kilometer, and otherwise in whole meters: 12345 gives "12 km", 1234 gives "1.2 km", 80
		// gives "80 m". Negative input gives "?", still followed by "m" when units are asked for.
		// String.format uses the default locale, so the decimal separator may be a comma.
		if (gMeters > 9999) {
			distance = String.format("%.0f", gMeters / 1000);
			units = "km";
		} else if (gMeters > 100) {
			distance = String.format("%.1f", gMeters / 1000);
			units = "km";
		} else if (gMeters >= 0) {
			distance = String.format("%.0f", gMeters);
		} else {
			distance = "?";
		}
		
		if (gAddUnits) {
			distance += " " + units;
		}
		
		return distance;
	}

	
	@Override
	public String format(GeoPoint gCoordinate1, GeoPoint gCoordinate2, boolean gAddUnits) {
		return format(CoordinateConvertor.geoPointToLocation(gCoordinate1), 
				CoordinateConvertor.geoPointToLocation(gCoordinate2), gAddUnits);
	}

	
	@Override
	public String format(PointF gCoordinate1, PointF gCoordinate2, boolean gAddUnits) {
		return format(CoordinateConvertor.pointFToLocation(gCoordinate1),
				CoordinateConvertor.pointFToLocation(gCoordinate2), gAddUnits);
	}

	
	@Override
	public String format(Point gCoordinate1, Point gCoordinate2, boolean gAddUnits) {
		return format(CoordinateConvertor.pointToLocation(gCoordinate1),
				CoordinateConvertor.pointToLocation(gCoordinate2), gAddUnits);
	}

	
	@Override
	public String format(Location gLocation1, Location gLocation2, boolean gAddUnits) {
		// -1 marks a missing location and is shown as "?" by the float overload.
		float distance = -1;

		if (gLocation1 != null && gLocation2 != null) {
			distance = gLocation1.distanceTo(gLocation2);
		}
		
		return format(distance, gAddUnits);
	}
	
	
}
