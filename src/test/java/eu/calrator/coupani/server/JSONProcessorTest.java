/*
 * Feeds JSONProcessor.processPlaces hand-written JSON arrays and checks the PlaceStructure values
 * it builds. The first place has no rating, two known parameters and one unknown, three comments
 * of which only one survives, and one gallery entry. Further arrays check the deleted flag and
 * that a missing title throws a JSONException.
 */
package eu.calrator.coupani.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.structure.PlaceParamStructure;
import eu.calrator.coupani.structure.PlaceStructure;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The server's place JSON: optional rating, known parameters, bad comment and gallery entries, required keys. */
@RunWith(RobolectricTestRunner.class)
public class JSONProcessorTest {

	@Test
	public void placesAreParsedAndBadEntriesHandled() throws Exception {
		AppTestSupport.prepare(true);
		List<PlaceStructure> places = new JSONProcessor().processPlaces(new JSONArray("[{id:7,title:'A',description:'d',lat:49.5,lng:15.25,type_id:2,"
				+ "parking:'yes',beach:'grass',unknown_param:'x',"
				+ "comments:[{id:1,author_name:'Ann',created_ts:1400000000,rating:3,text:'ok',avatar:''},{id:2,text:'no author'},{id:3,author_name:'Bo',created_ts:1,rating:1,text:'late',avatar:''}],"
				+ "gallery:[{id:9,image:'p/1.jpg',image_title:'t',author_name:'Ann',image_created_ts:1500}]}]"));
		PlaceStructure place = places.get(0);
		assertEquals(7, place.id);
		// With no rating key the rating is 0.
		assertEquals(0, place.rating);
		// lat maps to coordinate.y and lng to coordinate.x.
		assertEquals(49.5f, place.coordinate.y, 0);
		assertEquals(15.25f, place.coordinate.x, 0);
		// Only parking and beach become parameters; unknown_param is dropped.
		assertEquals(2, place.getParamList().size());
		// The value 'yes' becomes a true boolean parameter, while beach keeps its string value.
		assertTrue(((PlaceParamStructure.BooleanPlaceParamStructure) place.getParam("parking")).value);
		assertEquals("grass", place.getParam("beach").getStringValue());
		// Only the first comment is kept; the second one lacks author_name, created_ts, rating and
		// avatar.
		assertEquals(1, place.comments.size());
		// created_ts is in seconds and is stored times 1000, so 1400000000 becomes 1400000000000
		// ms; the empty avatar becomes null.
		assertEquals(1400000000000L, place.comments.get(0).date.getTimeInMillis());
		assertEquals(null, place.comments.get(0).avatar);
		// image_created_ts is converted the same way: 1500 becomes 1500000 ms.
		assertEquals(1500000L, place.gallery.get(0).created.getTimeInMillis());
		assertTrue("a place the server marks deleted is not flagged",
				new JSONProcessor().processPlaces(new JSONArray("[{id:8,title:'A',description:'d',lat:1,lng:1,type_id:1,deleted:true}]")).get(0).deleted);
		// title is required, so its absence must throw a JSONException, which the catch accepts.
		try {
			new JSONProcessor().processPlaces(new JSONArray("[{id:8,description:'no title',lat:1,lng:1,type_id:1}]"));
			fail("a place without title was accepted");
		} catch (JSONException expected) {
		}
	}
}
