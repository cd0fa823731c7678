/*
 * Writes two places and a reload location through one PlaceListCache and reads them back through a
 * fresh instance over the same DAO. It then checks how getStatus classifies later fixes: one
 * nearby and accurate, one at the same point but less accurate, one far away, one after a coarse
 * reload point is stored, and one after clearCache.
 */
package eu.calrator.coupani.dao.cache;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.location.Location;

import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.sqlite.SQLitePlaceDAO;
import eu.calrator.coupani.structure.PlaceStructure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The place-list cache file and what getStatus asks for around a point. */
@RunWith(RobolectricTestRunner.class)
public class PlaceListCacheTest {

	@Test
	public void fileRoundTripAndStatusAnswers() {
		SQLitePlaceDAO dao = DAOFactory.getInstance().getPlaceDAO();
		new PlaceListCache(dao).setPlaceList(Arrays.asList(place(7, "Lom U Tří lip", 15.385f, 49.748f), place(24, "Lom Kámen", 15.301f, 49.802f)), at(49.7437, 15.3388, 100));

		// A new instance reads what the first one wrote, so the round trip goes through the
		// cache's storage and not through the object's fields.
		PlaceListCache cache = new PlaceListCache(dao);
		assertEquals(49.7437, cache.getLastReloadLocation().getLatitude(), 0);
		assertEquals(100f, cache.getLastReloadLocation().getAccuracy(), 0);
		List<PlaceStructure> places = cache.getPlaceList();
		assertEquals(2, places.size());
		assertEquals("Lom U Tří lip", places.get(0).name);
		assertEquals(7, places.get(0).id);
		assertEquals(4, places.get(0).type_id);
		assertEquals(49.748f, places.get(0).coordinate.y, 0);

		// A fix about 36 m from the stored point with 50 m accuracy needs nothing. The same point
		// at 1200 m, worse than the stored 100 m, needs a finer fix. The Humpolec point, about 22
		// km south, needs a reload.
		assertEquals(PlaceListCache.NOTHING_REQUIRED, cache.getStatus(at(49.7440, 15.3390, 50)));
		assertEquals(PlaceListCache.FINER_LOCATION_REQUIRED, cache.getStatus(at(49.7437, 15.3388, 1200)));
		assertEquals(PlaceListCache.RELOAD_REQUIRED, cache.getStatus(at(49.5415, 15.3593, 50)));
		// Once the list is stored with 1500 m accuracy, an 800 m fix at the same point is better
		// than the one that was used, so a reload is recommended but not required.
		cache.setPlaceList(places, at(49.7437, 15.3388, 1500));
		assertEquals(PlaceListCache.RELOAD_RECOMMENDED, cache.getStatus(at(49.7437, 15.3388, 800)));
		// After clearCache there is nothing to compare against, so even an accurate fix at the old
		// point requires a reload.
		cache.clearCache();
		assertEquals(PlaceListCache.RELOAD_REQUIRED, cache.getStatus(at(49.7437, 15.3388, 50)));
	}

	/**
	 * Builds a place of type 4 with x as longitude and y as latitude, matching how the assertions
	 * read coordinate.y.
	 */
	private static PlaceStructure place(long gId, String gName, float gLng, float gLat) {
		PlaceStructure p = new PlaceStructure();
		p.id = gId;
		p.name = gName;
		p.type_id = 4;
		p.coordinate = new PointF(gLng, gLat);
		return p;
	}

	/**
	 * Sets only latitude, longitude and accuracy, the values the cache assertions compare.
	 */
	private static Location at(double gLat, double gLng, float gAccuracy) {
		Location l = new Location("test");
		l.setLatitude(gLat);
		l.setLongitude(gLng);
		l.setAccuracy(gAccuracy);
		return l;
	}
}
