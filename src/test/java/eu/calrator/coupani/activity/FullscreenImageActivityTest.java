/*
 * Checks that tapping the first photo in a place detail's photo strip opens the full-screen pager
 * on page one, and that paging moves to page two. The strip is loaded and laid out first, because
 * the tap coordinates come from the first photo's position. The test then follows the started
 * activity and reads each page's description caption through page(). It also compares the first
 * page's image URL with the strip item's full-size URL.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.androidquery.util.Constants;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.structure.PlaceImage;
import eu.calrator.coupani.view.HorizontalListView;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: full-screen photos (FullscreenImageActivity). */
@RunWith(RobolectricTestRunner.class)
public class FullscreenImageActivityTest {

	/** A tap on the detail's photo strip opens the photos at "1 / n", the full image; paging shows "2 / n". */
	@Test
	public void stripTapOpensPhotosAndPagingCountsOn() throws Exception {
		AppTestSupport.prepare(true);
		Intent intent = new Intent().putExtra(PlaceDetailActivity.INTENT_PLACE, DAOFactory.getInstance().getPlaceDAO().readPlace(1));
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
		final HorizontalListView strip = (HorizontalListView) detail.findViewById(R.id.image_horizontal_list_view);
		// The touch below is placed relative to the first child's left edge, so the test waits up
		// to 30 s for at least two children and a laid-out, non-zero width.
		assertTrue("no photos", AppTestSupport.idleUntil(() -> strip.getChildCount() >= 2 && strip.getChildAt(0).getWidth() > 0, 30000));
		long now = SystemClock.uptimeMillis();
		float x = strip.getChildAt(0).getLeft() + 10, y = 10;
		// A DOWN followed by an UP at the same point 50 ms later is a tap, not a scroll, on the
		// first photo.
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

		FullscreenImageActivity photos = AppTestSupport.follow(detail, FullscreenImageActivity.class).get();
		// With 3 photos, for example, n is " / 3", so the first caption must read "1 / 3 - "
		// followed by that photo's description.
		String n = " / " + strip.getAdapter().getCount();
		assertEquals("1" + n + " - Jetty in the evening", page(photos));
		// The pager's first-page fragment must load the full-size URL of the strip's first item,
		// not its thumbnail.
		View image = ((Fragment) photos.mAdapter.instantiateItem(photos.mPager, 0)).getView().findViewById(R.id.image);
		assertEquals(((PlaceImage) strip.getAdapter().getItem(0)).getFullUrl(), image.getTag(Constants.TAG_URL));
		photos.mPager.setCurrentItem(1);
		// The condition never holds, so this call only gives the page change 200 ms to settle.
		AppTestSupport.idleUntil(() -> false, 200);
		assertEquals("2" + n + " - The grassy bank", page(photos));
	}

	/**
	 * Returns the description caption of the fragment at the pager's current item, so it follows
	 * any setCurrentItem call made before it.
	 */
	private static String page(FullscreenImageActivity gPhotos) {
		Fragment current = (Fragment) gPhotos.mAdapter.instantiateItem(gPhotos.mPager, gPhotos.mPager.getCurrentItem());
		View description = current.getView().findViewById(R.id.description);
		return ((TextView) description).getText().toString();
	}
}
