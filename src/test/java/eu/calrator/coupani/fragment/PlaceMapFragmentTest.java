/*
 * Tests the map tab of HomeActivity against the server's markers. openMap starts the app, selects
 * tab 1, takes its MapView and waits until the itemized overlays hold both place and cluster
 * items; every helper then reads the fields home and mapView. items filters overlay items by the
 * class of their tag, and pixel projects an item to the screen. tap and longPress send raw touch
 * events through AppTestSupport.touch. The tests cover marker and cluster taps, the two long-press
 * actions, and a search result that recentres the map.
 */
package eu.calrator.coupani.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.activity.PlaceAddActivity;
import eu.calrator.coupani.activity.PlaceDetailActivity;
import eu.calrator.coupani.map.GoogleItemizedOverlay;
import eu.calrator.coupani.map.GoogleOverlayItem;
import eu.calrator.coupani.structure.MapClusterStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen's map tab: server markers and clusters, their taps, the long press (jobs 3, 4). */
@RunWith(RobolectricTestRunner.class)
public class PlaceMapFragmentTest {
	/**
	 * Set by openMap and read by every helper, so openMap must run first in each test.
	 */
	private HomeActivity home;
	private MapView mapView;

	@Test
	public void markersAndClustersLoadMarkerOpensDetailClusterZoomsIn() throws Exception {
		openMap();
		// The place farthest from every other marker is chosen, so the tap cannot hit a neighbour
		// or a cluster instead.
		GoogleOverlayItem place = visiblePlace(false);
		Point p = pixel(place);
		tap(p.x, p.y - 4);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the place as a parcelable, and its id must equal the id of the
		// tapped marker's tag.
		assertEquals(((PlaceStructure) place.getTag()).id, ((PlaceStructure) detail.getParcelableExtra(PlaceDetailActivity.INTENT_PLACE)).id);

		int zoom = mapView.getZoomLevel();
		// Any cluster will do; the zoom level is read first so it can be compared after the tap.
		GoogleOverlayItem cluster = items(MapClusterStructure.class).get(0);
		Point c = pixel(cluster);
		tap(c.x, c.y);
		assertTrue("cluster tap did not zoom in", mapView.getZoomLevel() > zoom);
		// A cluster tap only zooms and starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());
		// After the zoom the overlays reload, so the old cluster item must disappear from all
		// items.
		assertTrue("no reload after the zoom", AppTestSupport.idleUntil(() -> !items(Object.class).contains(cluster), 30000));
	}

	@Test
	public void longPressAddsPlaceHereOrListsPlacesAroundHere() throws Exception {
		openMap();
		// The place farthest from the view centre is pressed, and the list around that point is
		// later expected to start with it.
		GoogleOverlayItem far = visiblePlace(true);
		Point p = pixel(far);
		// Both actions are checked against the geo point under the pressed pixel; pixel rounding
		// makes it differ slightly from the marker's own point, hence the 1E-5 tolerance.
		GeoPoint at = mapView.getProjection().fromPixels(p.x, p.y);
		AlertDialog dialog = longPress(p.x, p.y);
		// The dialog's labels must be exactly the resource array; item 1 is the add action and
		// item 0 lists places around the point.
		assertArrayEquals(home.getResources().getStringArray(R.array.place_map_long_press_actions), shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		Intent add = shadowOf(home).getNextStartedActivity();
		assertEquals(PlaceAddActivity.class.getName(), add.getComponent().getClassName());
		// E6 values are micro-degrees, so dividing by 1E6 gives degrees; longitude goes to the X
		// extra and latitude to the Y extra.
		assertEquals(at.getLongitudeE6() / 1E6, add.getFloatExtra(PlaceAddActivity.INTENT_COORDINATE_X, 0), 1E-5);
		assertEquals(at.getLatitudeE6() / 1E6, add.getFloatExtra(PlaceAddActivity.INTENT_COORDINATE_Y, 0), 1E-5);

		// A second long press opens a new dialog, and its item 0 stores the pressed point as the
		// config's places-around location.
		shadowOf(longPress(p.x, p.y)).clickOnItem(0);
		Config config = MyApplication.getInstance().getConfig();
		Location around = config.getShowPlacesAroundLocation();
		assertEquals(at.getLatitudeE6() / 1E6, around.getLatitude(), 1E-5);
		assertEquals(at.getLongitudeE6() / 1E6, around.getLongitude(), 1E-5);
		// Listing the places must switch back to tab 0, the list.
		assertEquals(0, home.getSupportActionBar().getSelectedNavigationIndex());
		TextView header = (TextView) home.findViewById(R.id.places_around_text);
		String expected = home.getString(R.string.place_list_places_around, config.getShowPlacesAroundName());
		assertTrue(header.getText().toString(), AppTestSupport.idleUntil(() -> header.getText().toString().equals(expected), 30000));
		String first = AppTestSupport.rows((ListView) home.findViewById(R.id.place_list)).get(0);
		assertTrue(first, first.startsWith(((PlaceStructure) far.getTag()).name + " | "));
	}

	@Test
	public void searchResultCentresTheMapAndAddsNoOverlays() throws Exception {
		openMap();
		// The overlay count before the search is kept, to show that recentring adds no overlays.
		int overlays = mapView.getOverlays().size();
		shadowOf(home).clickMenuItem(PlaceMapFragment.ACTION_BAR_SEARCH);
		Intent result = new Intent().putExtra(PlaceMapFragment.INTENT_CENTER_TO_X, 15.3593f).putExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, 49.5415f).putExtra(PlaceMapFragment.INTENT_ZOOM_TO, 12);
		// receiveResult hands the result to the activity for the intent it started, as if the
		// search had returned.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(49.5415, mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(12, mapView.getZoomLevel());
		assertEquals(overlays, mapView.getOverlays().size());
	}

	private void openMap() throws Exception {
		home = AppTestSupport.start();
		ActionBar.Tab tab = home.getSupportActionBar().getTabAt(1);
		tab.select();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		mapView = ((PlaceMapFragment) tab.getTag()).getMapView();
		// Both kinds must be present, since the marker test and the cluster test each need one.
		assertTrue("no places and clusters on the map", AppTestSupport.idleUntil(() -> !items(PlaceStructure.class).isEmpty() && !items(MapClusterStructure.class).isEmpty(), 30000));
	}

	/** The place marker inside the view farthest from the centre (gFromCentre) or from every other marker. */
	private GoogleOverlayItem visiblePlace(boolean gFromCentre) {
		GoogleOverlayItem best = null;
		// Starting at -1 lets any on-screen item win; null is returned when no place projects
		// inside the view.
		double bestDistance = -1;
		for (GoogleOverlayItem item : items(PlaceStructure.class)) {
			Point p = pixel(item);
			// From the centre, this is the pixel distance to the view's middle. Otherwise it
			// starts at Double.MAX_VALUE and shrinks to the nearest other item, clusters included;
			// other items at 30 px and 80 px from a place give 30.
			double distance = gFromCentre ? Math.hypot(p.x - mapView.getWidth() / 2.0, p.y - mapView.getHeight() / 2.0) : Double.MAX_VALUE;
			// With gFromCentre the inner loop runs over an empty list and leaves the distance
			// unchanged.
			for (GoogleOverlayItem other : gFromCentre ? new ArrayList<GoogleOverlayItem>() : items(Object.class)) {
				distance = other == item ? distance : Math.min(distance, Math.hypot(pixel(other).x - p.x, pixel(other).y - p.y));
			}
			// Only items that project inside the view's bounds are candidates.
			if (p.x >= 0 && p.y >= 0 && p.x < mapView.getWidth() && p.y < mapView.getHeight() && distance > bestDistance) {
				best = item;
				bestDistance = distance;
			}
		}
		return best;
	}

	private List<GoogleOverlayItem> items(Class<?> gTag) {
		List<GoogleOverlayItem> result = new ArrayList<GoogleOverlayItem>();
		for (Overlay o : mapView.getOverlays()) {
			// Overlays that are not GoogleItemizedOverlay are skipped by the loop condition. An
			// item is kept when its tag is an instance of gTag, so Object.class keeps every item
			// with a non-null tag.
			for (int i = 0; o instanceof GoogleItemizedOverlay && i < ((GoogleItemizedOverlay) o).size(); i++) {
				if (gTag.isInstance(((GoogleItemizedOverlay) o).getItem(i).getTag())) {
					result.add(((GoogleItemizedOverlay) o).getItem(i));
				}
			}
		}
		return result;
	}

	private Point pixel(GoogleOverlayItem gItem) {
		return mapView.getProjection().toPixels(gItem.getPoint(), null);
	}

	private void tap(float gX, float gY) {
		// Down and up share one down time and position, so the map sees a short tap with no
		// movement.
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(mapView, MotionEvent.ACTION_DOWN, down, gX, gY);
		AppTestSupport.touch(mapView, MotionEvent.ACTION_UP, down, gX, gY);
	}

	private AlertDialog longPress(float gX, float gY) {
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(mapView, MotionEvent.ACTION_DOWN, down, gX, gY);
		// Idling past the long-press timeout between down and up makes the map treat it as a long
		// press; the dialog it shows is then taken from ShadowAlertDialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		AppTestSupport.touch(mapView, MotionEvent.ACTION_UP, down, gX, gY);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
