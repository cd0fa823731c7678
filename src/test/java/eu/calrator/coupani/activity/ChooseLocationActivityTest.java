/*
 * Walks the add-place form through choosing a location. The form's location button starts the
 * chooser for a result, a tap on the chooser's map picks a point, submit returns it, and the form
 * keeps it in its saved place. Each step is compared against the point the map's projection gives
 * for the tapped pixel.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.fragment.PlaceMapFragment;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Choosing a new place's location on the map, as the add-place form asks for it (job 14). */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocationActivityTest {

	@Test
	public void tapMovesMarkerAndSubmitReturnsThatPointToTheForm() throws Exception {
		AppTestSupport.prepare(true);
		// setup runs the form through create, start and resume.
		ActivityController<PlaceAddActivity> form = Robolectric.buildActivity(PlaceAddActivity.class).setup();
		form.get().findViewById(R.id.locationButton).performClick();
		// The location button must start ChooseLocationActivity for a result.
		ShadowActivity.IntentForResult request = shadowOf(form.get()).getNextStartedActivityForResult();
		assertEquals(ChooseLocationActivity.class.getName(), request.intent.getComponent().getClassName());
		ChooseLocationActivity choose = Robolectric.buildActivity(ChooseLocationActivity.class, request.intent).setup().get();
		// 200 ms of main looper time for the map fragment to attach and lay out its map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		PlaceMapFragment map = (PlaceMapFragment) choose.getSupportFragmentManager().findFragmentByTag("choose_location_map");
		MapView mapView = map.getMapView();
		// The map opens centred on the test fix. E6 values are millionths of a degree, compared
		// within 1e-4 degrees.
		assertEquals(AppTestSupport.LAT, mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-4);

		// A point a quarter across and a third down, away from the centre.
		int x = mapView.getWidth() / 4;
		int y = mapView.getHeight() / 3;
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(mapView, MotionEvent.ACTION_DOWN, down, x, y);
		// A down and an up sharing one down time form a tap.
		AppTestSupport.touch(mapView, MotionEvent.ACTION_UP, down, x, y);
		// The geographic point under the tapped pixel, taken from the map itself.
		GeoPoint tapped = mapView.getProjection().fromPixels(x, y);
		map.getView().findViewById(R.id.submit_button).performClick();
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		Intent result = shadowOf(choose).getResultIntent();
		// INTENT_CENTER_TO_X carries the longitude and _Y the latitude, as floats, hence the 1e-5
		// tolerance.
		assertEquals(tapped.getLongitudeE6() / 1E6, result.getFloatExtra(PlaceMapFragment.INTENT_CENTER_TO_X, 0), 1E-5);
		assertEquals(tapped.getLatitudeE6() / 1E6, result.getFloatExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, 0), 1E-5);

		// Hands the chooser's result to the form by hand.
		shadowOf(form.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
		Bundle state = new Bundle();
		// The test reads the place the form now holds through its saved state.
		form.saveInstanceState(state);
		PlaceStructure place = state.getParcelable(PlaceAddActivity.PLACE_BUNDLE_KEY);
		// The place's coordinate keeps latitude in y and longitude in x.
		assertEquals(tapped.getLatitudeE6() / 1E6, place.coordinate.y, 1E-5);
		assertEquals(tapped.getLongitudeE6() / 1E6, place.coordinate.x, 1E-5);
	}
}
