/*
 * Runs under Robolectric so that PointF and Location work, and checks the text
 * DistanceFormaterMeters makes from a distance, two points or two locations, with or without the
 * unit.
 */
package eu.calrator.coupani.tool;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The distance units: metres up to 100, one-decimal km up to 9999 m, whole km above, "?" without a location. */
@RunWith(RobolectricTestRunner.class)
public class DistanceFormaterMetersTest {

	@Test
	public void unitsFollowTheDistance() {
		DistanceFormaterMeters f = new DistanceFormaterMeters();
		assertEquals("0 m", f.format(0f, true));
		// Without the unit flag only the number is given, and 42.4 rounds down to 42.
		assertEquals("42", f.format(42.4f, false));
		assertEquals("100 m", f.format(100f, true));
		assertEquals("0.1 km", f.format(101f, true));
		assertEquals("5.6 km", f.format(5550f, true));
		// 9999 m is 9.999 km, which one decimal rounds up to 10.0; the whole-km form starts only
		// at 10000.
		assertEquals("10.0 km", f.format(9999f, true));
		assertEquals("10 km", f.format(10000f, true));
		assertEquals("123 km", f.format(123456f, true));
		assertEquals("1.1 km", f.format(new PointF(15.3388f, 49.7437f), new PointF(15.3388f, 49.7537f), true));
		// A null location on either side gives a question mark in place of the number.
		assertEquals("? m", f.format((Location) null, new Location("gps"), true));
		assertEquals("?", f.format(new Location("gps"), (Location) null, false));
	}
}
