/*
 * Exercises the home list tab against StubServer. It covers refreshing toward a chosen locality,
 * the clear button, the empty view's reset-filter button, a pause while distances are measured,
 * the GPS wait of LocationHelper.getFineLocation, and recreating HomeActivity. Most tests fill the
 * place cache at the coarse location, build HomeActivity and idle the main looper until the list
 * has rows. The Config held by MyApplication is the shared state: a test changes its places-around
 * point or type filter, then drives the UI to watch the list reload.
 */
package eu.calrator.coupani.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.DistanceFormater;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		// The nearest place under no filter is kept, to prove later that resetting the filter
		// restores the same list.
		String nearest = first(list);

		Config conf = MyApplication.getInstance().getConfig();
		Location humpolec = new Location("test");
		humpolec.setLatitude(49.5415);
		humpolec.setLongitude(15.3593);
		// Only the config changes here; the list is expected to change only after the refresh item
		// is clicked.
		conf.setShowPlacesAround("Humpolec", humpolec);
		shadowOf(home).clickMenuItem(PlaceListFragment.ACTION_BAR_REFRESH);
		String around = home.getString(R.string.place_list_places_around, "Humpolec");
		assertTrue(AppTestSupport.idleUntil(() -> header.getText().toString().equals(around), 30000));
		// The expected first place is the pool around the Humpolec point, and the clear button
		// must be visible while a named centre is set.
		assertEquals("Městský bazén Humpolec", first(list));
		assertEquals(View.VISIBLE, clear.getVisibility());

		// An empty type list lets no type through, so once the clear button reloads around the
		// device the list must come back empty.
		conf.setTypeFilter(Collections.<Integer> emptyList());
		clear.performClick();
		String aroundMe = home.getString(R.string.place_list_places_around_me);
		// The wait needs both the header reset and an empty adapter, because either one alone
		// could show before the reload has finished.
		assertTrue(AppTestSupport.idleUntil(() -> header.getText().toString().equals(aroundMe) && list.getAdapter().getCount() == 0, 30000));
		assertEquals(View.INVISIBLE, clear.getVisibility());
		assertNull(conf.getShowPlacesAroundName());
		// With no rows the empty view appears, and its button is the reset-filter action pressed
		// next.
		assertEquals(View.VISIBLE, home.findViewById(R.id.place_list_emptyView).getVisibility());

		home.findViewById(R.id.place_list_emptyButton).performClick();
		// The click turns the filter off at once; the reload that follows must bring back the
		// first place seen at the start and hide the empty view again.
		assertFalse(conf.isFilterEnabled());
		assertTrue(AppTestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0, 30000));
		assertEquals(nearest, first(list));
		assertEquals(View.GONE, home.findViewById(R.id.place_list_emptyView).getVisibility());
	}

	/** A pause while the list's distances are measured leaves the list shown; the resume loads it again and refresh works. */
	@Test
	public void pauseDuringLoadKeepsTheListAndResumeReloadsIt() throws Exception {
		AppTestSupport.prepare(true);
		DAOFactory.getInstance().getPlaceDAO().getPlaceListCache().reloadCache(LocationHelper.getCoarseLocation(), null);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		ListView list = (ListView) home.findViewById(R.id.place_list);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));

		// Reflection swaps MyApplication's private distanceFormater for a proxy, so that one
		// distance computation can be held open while the activity pauses.
		Field field = MyApplication.class.getDeclaredField("distanceFormater");
		field.setAccessible(true);
		DistanceFormater formater = (DistanceFormater) field.get(MyApplication.getInstance());
		CountDownLatch measuring = new CountDownLatch(1);
		// The first distance of the list (not of the server's reply) waits until the pause interrupts it.
		field.set(MyApplication.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DistanceFormater.class }, (p, m, a) -> {
			// Only the first call with no JSONProcessor frame on its stack is held, because the
			// latch count drops to zero after it. The InterruptedException is swallowed so that
			// the held call still returns a distance.
			if (measuring.getCount() > 0 && !Arrays.toString(new Throwable().getStackTrace()).contains("JSONProcessor")) {
				measuring.countDown();
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
			// Every call, held or not, is passed to the real formatter with the same arguments.
			return m.invoke(formater, a);
		}));
		shadowOf(home).clickMenuItem(PlaceListFragment.ACTION_BAR_REFRESH);
		// A latch at zero means the held call has started, so the pause below falls inside the
		// load.
		assertTrue(AppTestSupport.idleUntil(() -> measuring.getCount() == 0, 30000));
		controller.pause();
		CountDownLatch loaderDone = new CountDownLatch(1);
		// A no-op queued on AsyncTask's serial executor runs only after the tasks queued before
		// it, so the await shows that the interrupted load has ended before the empty view is
		// checked.
		AsyncTask.SERIAL_EXECUTOR.execute(loaderDone::countDown);
		assertTrue(loaderDone.await(30, TimeUnit.SECONDS));
		// A GONE empty view means the interrupted load did not replace the shown list with an
		// empty one.
		assertEquals(View.GONE, home.findViewById(R.id.place_list_emptyView).getVisibility());

		controller.resume();
		// The adapter in use before the refresh is kept, to detect that the refresh after the
		// resume installs a new one.
		ListAdapter before = list.getAdapter();
		shadowOf(home).clickMenuItem(PlaceListFragment.ACTION_BAR_REFRESH);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != before, 30000));
	}

	/** The list's accurate pass waits for a GPS fix; when none comes the wait must end and the GPS updates stop. */
	@Test
	public void fineLocationEndsWhenNoFixComes() throws Exception {
		AppTestSupport.prepare(false);
		LocationManager lm = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		// getFineLocation blocks while it waits for a fix, so it runs on its own thread; no fix is
		// supplied here, so it has to give up by itself within 45 s.
		Thread fine = new Thread(LocationHelper::getFineLocation);
		fine.start();
		assertTrue("still waiting", AppTestSupport.idleUntil(() -> !fine.isAlive(), 45000));
		// An empty listener list shows that the helper removed its GPS updates after giving up.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** Recreated (a rotation), the home screen keeps the chosen locality and has one fragment per tab, the selected one shown. */
	@Test
	public void recreatedHomeKeepsLocalityAndOneFragmentPerTab() throws Exception {
		AppTestSupport.prepare(true);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		controller.get().getSupportActionBar().getTabAt(1).select();
		// The condition is never true, so this only runs the main looper for about 200 ms, letting
		// the second tab's fragment be created before switching back.
		AppTestSupport.idleUntil(() -> false, 200);
		controller.get().getSupportActionBar().getTabAt(0).select();
		LocalityStructure locality = new LocalityStructure();
		locality.name = "Humpolec";
		locality.coordinate = new PointF(15.3593f, 49.5415f);
		controller.get().setSelectedLocality(locality);
		// recreate destroys the activity and rebuilds it from saved state, as a rotation does.
		HomeActivity home = controller.recreate().get();
		AppTestSupport.idleUntil(() -> false, 300);
		assertEquals("Humpolec", home.getSelectedLocality().name);
		ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
		// Two children, one per tab fragment, with only the selected one visible; fragments
		// duplicated on restore would raise the count.
		assertEquals(2, content.getChildCount());
		int shown = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	/**
	 * The name of the adapter's first place; the adapter must exist and hold at least one item.
	 */
	private static String first(ListView gList) {
		return ((PlaceStructure) gList.getAdapter().getItem(0)).name;
	}
}
