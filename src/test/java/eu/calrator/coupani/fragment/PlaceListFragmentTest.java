package eu.calrator.coupani.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * The list tab: refresh, the clear button of "places around X" and the empty view's reset-filter
 * button. The cache is filled first, as StartActivity does, so the list loads in one pass and the
 * refresh item is not ignored as a second load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceListFragmentTest {

	@Test
	public void refreshClearAndResetFilterReloadTheList() throws Exception {
		AppTestSupport.prepare(true);
		DAOFactory.getInstance().getPlaceDAO().getPlaceListCache().reloadCache(LocationHelper.getCoarseLocation(), null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.place_list);
		TextView header = (TextView) home.findViewById(R.id.places_around_text);
		View clear = home.findViewById(R.id.places_around_clear_button);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));
		String nearest = first(list);

		Config conf = MyApplication.getInstance().getConfig();
		Location humpolec = new Location("test");
		humpolec.setLatitude(49.5415);
		humpolec.setLongitude(15.3593);
		conf.setShowPlacesAround("Humpolec", humpolec);
		shadowOf(home).clickMenuItem(PlaceListFragment.ACTION_BAR_REFRESH);
		String around = home.getString(R.string.place_list_places_around, "Humpolec");
		assertTrue(AppTestSupport.idleUntil(() -> header.getText().toString().equals(around), 30000));
		assertEquals("Městský bazén Humpolec", first(list));
		assertEquals(View.VISIBLE, clear.getVisibility());

		conf.setTypeFilter(Collections.<Integer> emptyList());
		clear.performClick();
		String aroundMe = home.getString(R.string.place_list_places_around_me);
		assertTrue(AppTestSupport.idleUntil(() -> header.getText().toString().equals(aroundMe) && list.getAdapter().getCount() == 0, 30000));
		assertEquals(View.INVISIBLE, clear.getVisibility());
		assertNull(conf.getShowPlacesAroundName());
		assertEquals(View.VISIBLE, home.findViewById(R.id.place_list_emptyView).getVisibility());

		home.findViewById(R.id.place_list_emptyButton).performClick();
		assertFalse(conf.isFilterEnabled());
		assertTrue(AppTestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0, 30000));
		assertEquals(nearest, first(list));
		assertEquals(View.GONE, home.findViewById(R.id.place_list_emptyView).getVisibility());
	}

	/** Recreated (a rotation), the home screen keeps the chosen locality and has one fragment per tab, the selected one shown. */
	@Test
	public void recreatedHomeKeepsLocalityAndOneFragmentPerTab() throws Exception {
		AppTestSupport.prepare(true);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		controller.get().getSupportActionBar().getTabAt(1).select();
		AppTestSupport.idleUntil(() -> false, 200);
		controller.get().getSupportActionBar().getTabAt(0).select();
		LocalityStructure locality = new LocalityStructure();
		locality.name = "Humpolec";
		locality.coordinate = new PointF(15.3593f, 49.5415f);
		controller.get().setSelectedLocality(locality);
		HomeActivity home = controller.recreate().get();
		AppTestSupport.idleUntil(() -> false, 300);
		assertEquals("Humpolec", home.getSelectedLocality().name);
		ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		int shown = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	private static String first(ListView gList) {
		return ((PlaceStructure) gList.getAdapter().getItem(0)).name;
	}
}
