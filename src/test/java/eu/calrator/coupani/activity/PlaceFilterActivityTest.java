/*
 * Opens the filter screen from the home action bar and narrows it to one category with a minimum
 * rating of 4. It checks that both values are saved in Config. The filter's result is then handed
 * back to home, which must reload the list so that every row matches and the list is shorter. The
 * filter button's background must also turn red. filterButtonColor() finds that button through the
 * image view it contains.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The filter screen from the action bar: saved in Config, the list reloads with it, the filter
 * button turns red. A wide screen, so that the action bar shows the filter button itself.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w1024dp-h768dp")
public class PlaceFilterActivityTest {

	@Test
	public void chosenFilterIsSavedAndNarrowsTheList() throws Exception {
		HomeActivity home = AppTestSupport.home();
		ListView list = (ListView) home.findViewById(R.id.place_list);
		// Recorded so the reload can be shown to shrink the list.
		int before = list.getAdapter().getCount();
		assertNotEquals(Color.RED, filterButtonColor(home));

		// The filter item must start the filter screen for a result with the filter request code.
		// The test builds that screen itself from the recorded intent.
		shadowOf(home).clickMenuItem(BaseActivity.ACTION_BAR_FILTER);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(BaseActivity.ACTION_BAR_FILTER_REQUEST, started.requestCode);
		ActivityController<PlaceFilterActivity> controller = Robolectric.buildActivity(PlaceFilterActivity.class, started.intent).setup();
		PlaceFilterActivity filter = controller.get();
		// Clears all categories first, so after the loop only the box labelled "Lake" is checked.
		filter.findViewById(R.id.selectNothing_btn).performClick();
		ViewGroup categories = (ViewGroup) filter.findViewById(R.id.category_filter_container);
		for (int i = 0; i < categories.getChildCount(); i++) {
			CheckBox box = (CheckBox) categories.getChildAt(i).findViewById(R.id.place_type);
			if (box.getText().toString().equals("Lake")) {
				box.performClick();
			}
		}
		((RatingBar) filter.findViewById(R.id.ratingEdit)).setRating(4);
		filter.findViewById(R.id.confirm_btn).performClick();
		assertTrue(filter.isFinishing());
		// The filter's lifecycle is run to destroy before Config is read.
		controller.pause().stop().destroy();
		Config conf = MyApplication.getInstance().getConfig();
		// Only type id 1 remains, which the rows below are also expected to carry.
		assertEquals(Arrays.asList(1), conf.getTypeFilter());
		assertEquals(4, conf.getMinWatterQualityFilter());

		// Delivers the filter's own result code and intent to home, as the system would on return.
		shadowOf(home).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		// Waits up to 30 s for the reloaded list to show again with fewer rows than before.
		assertTrue(AppTestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() < before, 30000));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PlaceStructure place = (PlaceStructure) list.getAdapter().getItem(i);
			assertTrue(place.name, place.type_id == 1 && place.rating >= 4);
		}
		assertEquals(Color.RED, filterButtonColor(home));
	}

	/**
	 * Takes the parent of the action bar's image view as the filter button. A background that is
	 * not a ColorDrawable reads as TRANSPARENT, so it never equals RED.
	 */
	private static int filterButtonColor(Activity gActivity) {
		View button = (View) gActivity.getWindow().getDecorView().findViewById(R.id.image_view).getParent();
		Drawable background = button.getBackground();
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
	}
}
