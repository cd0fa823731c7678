/*
 * Checks, on the app's shared Config, that a type filter keeps null, empty and listed values apart
 * and that a transaction holds changes back until commit. It also checks that the places-around
 * point expires after its lifetime or when cleared. Both tests rely on nothing being stored at the
 * start.
 */
package eu.calrator.coupani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The filter and the places-around point as Config stores them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void typeFilterKeepsNullEmptyAndIdsApart() {
		Config conf = MyApplication.getInstance().getConfig();
		// No filter stored: null, and isFilterEnabled is false.
		assertNull(conf.getTypeFilter());
		assertFalse(conf.isFilterEnabled());
		conf.setTypeFilter(Arrays.asList(3, 1));
		assertEquals(Arrays.asList(3, 1), conf.getTypeFilter());
		assertTrue(conf.isFilterEnabled());
		// An empty list is still a filter, unlike null.
		conf.setTypeFilter(Collections.<Integer> emptyList());
		assertEquals(Collections.emptyList(), conf.getTypeFilter());
		assertTrue(conf.isFilterEnabled());
		conf.setTypeFilter(null);
		assertNull(conf.getTypeFilter());
		assertFalse(conf.isFilterEnabled());

		conf.openTransaction();
		conf.setTypeFilter(Arrays.asList(2));
		conf.setMinWatterQualityFilter(3);
		// A fresh Config reads the stored values, which do not yet include the change made inside
		// the open transaction.
		assertNull(new Config(MyApplication.getInstance()).getTypeFilter());
		conf.commitTransaction();
		// After commit, a fresh Config sees both values.
		Config reread = new Config(MyApplication.getInstance());
		assertEquals(Arrays.asList(2), reread.getTypeFilter());
		assertEquals(3, reread.getMinWatterQualityFilter());
		conf.setTypeFilter(null);
		assertTrue("a minimum water quality alone is a filter", conf.isFilterEnabled());
	}

	@Test
	public void placesAroundLastsItsLifetimeAndClears() {
		Config conf = MyApplication.getInstance().getConfig();
		// With nothing stored, the point counts as expired.
		assertTrue(conf.isShowPlacesAroundExpired());
		assertNull(conf.getShowPlacesAroundLocation());
		Location point = new Location("test");
		point.setLatitude(49.6952123);
		point.setLongitude(15.2775321);
		conf.setShowPlacesAround("Ledeč", point);
		assertEquals("Ledeč", conf.getShowPlacesAroundName());
		assertEquals(49.6952123, conf.getShowPlacesAroundLocation().getLatitude(), 0);
		assertEquals(15.2775321, conf.getShowPlacesAroundLocation().getLongitude(), 0);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
		// saved is exactly one lifetime ago. Storing it 60 s later leaves the point valid for
		// another minute; storing it 60 s earlier makes it expired.
		long saved = System.currentTimeMillis() - Config.SHOW_PLACES_AROUND_LIFETIME_MILIS;
		prefs.edit().putLong(Config.SHOW_PLACES_AROUND_TIME, saved + 60000).commit();
		assertEquals("Ledeč", conf.getShowPlacesAroundName());
		prefs.edit().putLong(Config.SHOW_PLACES_AROUND_TIME, saved - 60000).commit();
		assertTrue(conf.isShowPlacesAroundExpired());
		// Once expired, the name and location read as null even though they are still stored.
		assertNull(conf.getShowPlacesAroundName());
		assertNull(conf.getShowPlacesAroundLocation());

		conf.setShowPlacesAround("Ledeč", point);
		// Clearing makes the point expired at once and resets its modification time to 0.
		conf.clearPlacesAroundLocation();
		assertTrue(conf.isShowPlacesAroundExpired());
		assertNull(conf.getShowPlacesAroundName());
		assertEquals(0, conf.getShowPlacesAroundLastModificationTime());
	}
}
