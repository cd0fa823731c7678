/*
 * Calls ServerClient directly against the server, with a point at AppTestSupport's LAT and LNG.
 * The first test narrows loadPlacesAround by type list and minimum rating, and types reduces each
 * result to its set of type ids. The second test checks place details, the all-places request, and
 * that a refused comment throws an IOException. Filters set on a client stay in force for later
 * calls until they are reset, so the order of the steps matters.
 */
package eu.calrator.coupani.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.structure.PlaceStructure;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The filter parameters of the places-around request: type list (null, some, empty) and minimum rating. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

	/**
	 * x holds the longitude and y the latitude, the same order the places' coordinates use.
	 */
	private static final PointF AROUND = new PointF((float) AppTestSupport.LNG, (float) AppTestSupport.LAT);

	@Test
	public void filtersNarrowThePlacesAround() throws Exception {
		AppTestSupport.prepare(true);
		ServerClient client = new ServerClient();
		// With no filter, types 1 to 4 all come back.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4)), types(client.loadPlacesAround(AROUND)));

		client.setTypeIdFilter(Arrays.asList(1, 3));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), types(client.loadPlacesAround(AROUND)));

		// The type filter is cleared before the rating filter is set, so only the rating narrows
		// this call.
		client.setTypeIdFilter(null);
		client.setMinWatterQualityFilter(5);
		List<PlaceStructure> best = client.loadPlacesAround(AROUND);
		assertTrue(best.size() > 0);
		for (PlaceStructure p : best) {
			assertTrue(p.name + " rated " + p.rating, p.rating >= 5);
		}

		// An empty list, unlike null, lets no type through, so no places come back, and the same
		// holds for a text search.
		client.setTypeIdFilter(new ArrayList<Integer>());
		assertEquals(0, client.loadPlacesAround(AROUND).size());
		assertEquals("an empty type list must not ask the server (a search answers an object)", 0, client.loadPlacesAround(AROUND, "Lom").size());
	}

	@Test
	public void detailAllPlacesAndRefusedCommentRequests() throws Exception {
		AppTestSupport.prepare(true);
		ServerClient client = new ServerClient();
		// The detail text is a JSON array whose first object carries the requested id.
		assertEquals(1, new JSONArray(client.loadPlaceDetails(1)).getJSONObject(0).getLong("id"));
		// The stub server has no places route; its answer names the path that was asked for.
		assertTrue(client.loadAllPlaces().contains("/connector/places"));
		try {
			// The server refuses a comment on this unknown place id, and the client must throw an
			// IOException rather than return normally.
			client.addComment(999999, "Ann", "ann@example.com", "Nice", 3);
			fail("a comment the server refused was reported as sent");
		} catch (IOException expected) {
		}
	}

	private static Set<Integer> types(List<PlaceStructure> gPlaces) {
		Set<Integer> result = new HashSet<Integer>();
		for (PlaceStructure p : gPlaces) {
			result.add(p.type_id);
		}
		return result;
	}
}
