/*
 * Drives the new-place form end to end. Fields are filled and a point arrives from the location
 * chooser as an activity result. A validation toast is checked before the confirmed send, and
 * afterwards the server's places around that point are searched for the new name. Other tests make
 * the server refuse a send, or check that the chosen point stays in the map preview's URL. In
 * those tests the form is rebuilt before or after the choice, with or without a last known fix,
 * and a later GPS fix may arrive. choose() sets up each case, and laterFix() and preview() read
 * the preview URL.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.androidquery.AQuery;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the new-place form, with the location chosen on the map, is checked, sent and then served. */
@RunWith(RobolectricTestRunner.class)
public class PlaceAddActivityTest {

	/**
	 * Needs a reachable server, because it is confirmed by reading the place back from it.
	 */
	@Test
	public void newPlaceIsSentAndThenServed() throws Exception {
		AppTestSupport.prepare(true);
		final PlaceAddActivity form = Robolectric.buildActivity(PlaceAddActivity.class, new Intent(MyApplication.getInstance(), PlaceAddActivity.class)).setup().get();
		// The nanoTime suffix makes the name unique, so the later lookup finds only the place sent
		// by this run.
		String name = "Old mill pond " + System.nanoTime();
		((EditText) form.findViewById(R.id.nameEdit)).setText("Ol");
		((EditText) form.findViewById(R.id.descEdit)).setText("Shallow, sandy bottom");
		((EditText) form.findViewById(R.id.emailEdit)).setText("eva@example.com");
		((EditText) form.findViewById(R.id.nickEdit)).setText("Eva");
		((Spinner) form.findViewById(R.id.typeEdit)).setSelection(2);
		((RatingBar) form.findViewById(R.id.ratingEdit)).setRating(4);
		form.findViewById(R.id.locationButton).performClick();
		// The location button must start ChooseLocationActivity for a result. The recorded intent
		// is used below to route the answer back to the form.
		Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(ChooseLocationActivity.class.getName(), choose.getComponent().getClassName());
		// Fakes the chooser's answer. The point is passed as center_to_x (longitude) and
		// center_to_y (latitude) floats.
		shadowOf(form).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("center_to_x", 15.3391f).putExtra("center_to_y", 49.7441f));

		form.findViewById(R.id.submitButton).performClick();
		// The error toast names the offending field by inserting the name label's text into the
		// minimum-length message.
		assertEquals(form.getString(R.string.add_activity_min_lenght_error, form.getString(R.string.add_activity_name_label)), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.nameEdit)).setText(name);
		form.findViewById(R.id.submitButton).performClick();
		// A valid submit first asks for confirmation, and the send starts only after the positive
		// button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Closing is the success signal, and the send gets up to 30 s.
		assertTrue("form not closed", AppTestSupport.idleUntil(() -> form.isFinishing(), 30000));
		assertEquals(form.getString(R.string.add_activity_send_success), ShadowToast.getTextOfLatestToast());

		PlaceStructure added = null;
		// If several places carry the name, the last match is kept.
		for (PlaceStructure p : new ServerClient().loadPlacesAround(new PointF(15.3391f, 49.7441f))) {
			added = name.equals(p.name) ? p : added;
		}
		assertNotNull("the server does not serve the new place", added);
		assertEquals(3, added.type_id);
		assertEquals(4, added.rating);
		// Coordinates travel as floats through the server, so a 1e-4 tolerance is used.
		assertEquals(49.7441f, added.coordinate.y, 1e-4);
		assertEquals(15.3391f, added.coordinate.x, 1e-4);
	}

	@Test
	public void placeRefusedByTheServerShowsTheError() throws Exception {
		AppTestSupport.prepare(true);
		final PlaceAddActivity form = Robolectric.buildActivity(PlaceAddActivity.class, new Intent(MyApplication.getInstance(), PlaceAddActivity.class)
				.putExtra(PlaceAddActivity.INTENT_COORDINATE_X, 15.3391f).putExtra(PlaceAddActivity.INTENT_COORDINATE_Y, 49.7441f)).setup().get();
		((EditText) form.findViewById(R.id.nameEdit)).setText("Blank pond");
		((EditText) form.findViewById(R.id.descEdit)).setText("   ");
		((EditText) form.findViewById(R.id.emailEdit)).setText("eva@example.com");
		((EditText) form.findViewById(R.id.nickEdit)).setText("Eva");
		form.findViewById(R.id.submitButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The send is over once the form's progress dialog is gone. Up to 30 s is allowed.
		assertTrue("no answer", AppTestSupport.idleUntil(() -> !form.dialog.isShowing(), 30000));
		assertEquals(form.getString(R.string.add_activity_send_error), ShadowToast.getTextOfLatestToast());
		// After a refusal the form must stay open, so the input can be corrected and sent again.
		assertFalse(form.isFinishing());
	}

	@Test
	public void chosenLocationSurvivesRotationAndALaterFix() throws Exception {
		// Case: a last known fix exists, the point is chosen, and the form is rebuilt after the
		// choice. The centre in the preview URL is latitude first, then longitude.
		String preview = laterFix(choose(true, false));
		assertTrue(preview, preview.contains("center=49.7441,15.3391&"));
	}

	@Test
	public void locationChosenAfterTheFormWasRebuiltSurvivesALaterFix() throws Exception {
		// Case: no fix, and the form is rebuilt while the chooser is open, so the result reaches
		// the new instance.
		String preview = laterFix(choose(false, true));
		assertTrue(preview, preview.contains("center=49.7441,15.3391&"));
	}

	@Test
	public void mapPreviewShowsTheRestoredLocationWithoutAFix() throws Exception {
		// Case: no fix, and the form is rebuilt after the choice, with no later fix arriving.
		String preview = preview(choose(false, false));
		assertTrue(preview, preview.contains("center=49.7441,15.3391&"));
	}

	/** The form opened without coordinates (with or without a fix), a point chosen on the map, the form rebuilt before or after. */
	private static PlaceAddActivity choose(boolean gFix, boolean gRebuiltFirst) throws Exception {
		AppTestSupport.prepare(true);
		LocationManager manager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		// With gFix, each provider's last known location is set to its current value and kept.
		// Without it, every provider is cleared to null, so the form starts with no fix.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setLastKnownLocation(provider, gFix ? manager.getLastKnownLocation(provider) : null);
		}
		ActivityController<PlaceAddActivity> controller = Robolectric.buildActivity(PlaceAddActivity.class, new Intent(MyApplication.getInstance(), PlaceAddActivity.class)).setup();
		controller.get().findViewById(R.id.locationButton).performClick();
		Intent choose = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// When gRebuiltFirst is true, the result is delivered to the recreated instance, as if the
		// screen turned while the chooser was open.
		PlaceAddActivity form = gRebuiltFirst ? controller.recreate().get() : controller.get();
		shadowOf(form).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("center_to_x", 15.3391f).putExtra("center_to_y", 49.7441f));
		// Otherwise the form is rebuilt after it received the point, so the point must survive
		// through saved state.
		return gRebuiltFirst ? form : controller.recreate().get();
	}

	/** The map preview after a fine fix elsewhere has come in. */
	private static String laterFix(PlaceAddActivity gForm) throws Exception {
		// This fix, at 49.9, 15.1, lies away from the chosen point, so a preview still centred at
		// 49.7441, 15.3391 shows the fix did not replace the choice.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.9);
		fix.setLongitude(15.1);
		shadowOf((LocationManager) gForm.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The condition never holds, so this only gives the fix 1 s to be handled.
		AppTestSupport.idleUntil(() -> false, 1000);
		return preview(gForm);
	}

	private static String preview(PlaceAddActivity gForm) {
		// Runs pending main-looper work first, so the preview URL is read after any posted update.
		shadowOf(Looper.getMainLooper()).idle();
		// String.valueOf turns a missing URL tag into "null", so a failing assertion prints it
		// instead of throwing.
		return String.valueOf(gForm.locationAsyncImageView.getTag(AQuery.TAG_URL));
	}
}
