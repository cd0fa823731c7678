/*
 * Walks from the home list through SearchActivity's locality tab and back. The home list is loaded
 * first, and the search menu item then starts SearchActivity, which AppTestSupport.follow builds
 * from the started intent. Typing into the search bar fills the locality list from the server, and
 * tapping "Světlá nad Sázavou" must finish the search. On resume, home's header must name that
 * locality and its first place must be "Koupaliště Světlá".
 */
package eu.calrator.coupani.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.activity.SearchActivity;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Search by locality from the list tab: the tapped locality's coordinates come from the server, the list shows places around it. */
@RunWith(RobolectricTestRunner.class)
public class FilteredLocalityListFragmentTest {

	@Test
	public void tappedLocalityBecomesTheListsCentre() throws Exception {
		AppTestSupport.prepare(true);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		ListView places = (ListView) home.findViewById(R.id.place_list);
		// The first load must settle before searching, so that any later change of the list can
		// only come from the chosen locality.
		assertTrue(AppTestSupport.idleUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0, 30000));

		shadowOf(home).clickMenuItem(PlaceListFragment.ACTION_BAR_SEARCH);
		// Home is paused by hand, as launching another activity would do; the resume further down
		// is when the header is expected to change.
		controller.pause();
		SearchActivity search = AppTestSupport.follow(home, SearchActivity.class).get();
		// Clicking the second tab's custom view switches the search to the locality list that is
		// read below.
		search.getSupportActionBar().getTabAt(1).getCustomView().performClick();
		((EditText) search.findViewById(R.id.search_bar)).setText("sazav");
		ListView localities = (ListView) search.findViewById(R.id.filtered_locality_list);
		assertTrue(AppTestSupport.idleUntil(() -> localities.getAdapter() != null && localities.getAdapter().getCount() > 0, 30000));
		List<String> rows = AppTestSupport.rows(localities);
		// indexOf gives -1 when the locality is missing, and the failure message then lists the
		// rows the server returned.
		int row = rows.indexOf("Světlá nad Sázavou");
		assertTrue(rows.toString(), row >= 0);
		// The same index serves as the child index, the position and the id, which holds while the
		// list shows its first rows from the top.
		localities.performItemClick(localities.getChildAt(row), row, row);
		assertTrue(AppTestSupport.idleUntil(() -> search.isFinishing(), 30000));

		controller.resume();
		TextView header = (TextView) home.findViewById(R.id.places_around_text);
		// Building the expected header from the format resource keeps the check independent of the
		// translation.
		String around = home.getString(R.string.place_list_places_around, "Světlá nad Sázavou");
		assertTrue(AppTestSupport.idleUntil(() -> header.getText().toString().equals(around), 30000));
		assertEquals("Koupaliště Světlá", ((PlaceStructure) places.getAdapter().getItem(0)).name);
	}
}
