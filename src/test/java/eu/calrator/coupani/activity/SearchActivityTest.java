/*
 * Tests name search. Typing two or more characters lists the server's matches with a distance, a
 * tap opens that place's detail, and a single character clears the list with a hint. Started for a
 * result from the map, a tap instead returns the place's point and zoom. A search interrupted by
 * leaving the screen must load again on return. type() waits for results and tap() clicks a row by
 * position.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.fragment.PlaceListFragment;
import eu.calrator.coupani.fragment.PlaceMapFragment;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Job 6: search by name (SearchActivity, FilteredPlaceListFragment). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/** From the list's search item: 2+ characters list the server's matches, a tap opens the detail, 1 character clears. */
	@Test
	public void searchListsMatchesTapOpensDetailShortWordClears() throws Exception {
		HomeActivity home = AppTestSupport.home();
		shadowOf(home).clickMenuItem(PlaceListFragment.ACTION_BAR_SEARCH);
		SearchActivity search = AppTestSupport.follow(home, SearchActivity.class).get();
		ListView list = type(search, "rybnik");
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(list.getAdapter().getItemId(i));
		}
		// These five ids must be among the matches. Other matches are allowed.
		assertTrue(ids.toString(), ids.containsAll(List.of(10L, 1L, 22L, 14L, 18L)));
		for (String row : AppTestSupport.rows(list)) {
			// Each row has a name containing "rybnik" or "rybník" in any case, then " | ", some
			// text, " | " and a distance ending in m or km, such as "1,2 km".
			assertTrue(row, row.matches("(?i).*rybn[ií]k.* \\| .+ \\| [0-9.,]+ ?k?m"));
		}

		// Taps the row for place id 1, found by its position in the collected ids.
		tap(list, ids.indexOf(1L));
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1L, ((PlaceStructure) detail.getParcelableExtra(PlaceDetailActivity.INTENT_PLACE)).id);

		((EditText) search.findViewById(R.id.search_bar)).setText("r");
		// The condition never holds, so this only gives the text change 300 ms to clear the list.
		AppTestSupport.idleUntil(() -> false, 300);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(search.getString(R.string.search_activity_empty_short_word), ((TextView) search.findViewById(R.id.filtered_place_emptyText)).getText().toString());
	}

	/** Started for result by the map's search item: a tap returns the place's point instead of opening its detail. */
	@Test
	public void searchAskedByMapReturnsThePlace() throws Exception {
		HomeActivity home = AppTestSupport.home();
		// Tab 1 is selected so that the map fragment's search item is the one clicked.
		home.getSupportActionBar().getTabAt(1).select();
		AppTestSupport.idleUntil(() -> false, 200);
		shadowOf(home).clickMenuItem(PlaceMapFragment.ACTION_BAR_SEARCH);
		ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SearchActivity.class.getName(), asked.intent.getComponent().getClassName());
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, asked.intent);
		// The calling activity is set before setup, so the search sees from the start that it was
		// asked for a result.
		shadowOf(controller.get()).setCallingActivity(home.getComponentName());
		SearchActivity search = controller.setup().get();

		ListView list = type(search, "rybnik");
		int index = 0;
		while (list.getAdapter().getItemId(index) != 1L) {
			index++;
		}
		tap(list, index);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent result = shadowOf(search).getResultIntent();
		// The tapped place's point comes back as floats, so a 1e-4 tolerance is used, with a fixed
		// zoom of 15.
		assertEquals(15.3431f, result.getFloatExtra(PlaceMapFragment.INTENT_CENTER_TO_X, 0), 1e-4);
		assertEquals(49.7462f, result.getFloatExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, 0), 1e-4);
		assertEquals(15, result.getIntExtra("zoom_to", 0));
	}

	/** Left (home pressed) while a search loads: back on the screen, the search loads again and its results show. */
	@Test
	public void searchLeftWhileLoadingShowsResultsOnReturn() throws Exception {
		AppTestSupport.prepare(true);
		// Built with no intent, as a plain search that no map asked for.
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.search_bar)).setText("rybnik");
		// Saving state, stopping and restarting mirrors leaving with home mid-load. The results
		// must then appear after resume.
		controller.saveInstanceState(new Bundle()).pause().stop().restart().resume();
		ListView list = (ListView) controller.get().findViewById(R.id.filtered_place_list);
		assertTrue("no results", AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));
	}

	private static ListView type(SearchActivity gSearch, String gText) throws Exception {
		((EditText) gSearch.findViewById(R.id.search_bar)).setText(gText);
		final ListView list = (ListView) gSearch.findViewById(R.id.filtered_place_list);
		// Up to 30 s is allowed for the server's matches to fill the adapter.
		assertTrue("no results", AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));
		return list;
	}

	/**
	 * Builds the row views first, then clicks the row at gIndex with its adapter id, as a user's
	 * tap would.
	 */
	private static void tap(ListView gList, int gIndex) {
		AppTestSupport.rows(gList);
		View row = gList.getChildAt(gIndex);
		gList.performItemClick(row, gIndex, gList.getAdapter().getItemId(gIndex));
	}
}
