/*
 * Checks that a FragmentAjaxCallback answer that arrives while its activity is paused is held by
 * MyAQuery and reaches fragmentCallback exactly once, even across three resume cycles.
 */
package eu.calrator.coupani.aquery;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A response that came while its fragment was paused is delivered once, on the next resume. */
@RunWith(RobolectricTestRunner.class)
public class MyAQueryTest {

	@Test
	public void queuedResponseIsDeliveredOnce() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		Fragment fragment = new Fragment();
		controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
		// executePendingTransactions performs the add at once, so the fragment is attached before
		// the callback sees it.
		controller.get().getSupportFragmentManager().executePendingTransactions();
		MyAQuery aq = new MyAQuery(controller.get());
		// A one-element array, because the anonymous callback can only capture effectively final
		// locals.
		final int[] delivered = new int[1];
		// Pausing before the callback is what makes the response wait instead of being delivered
		// immediately.
		controller.pause();
		new FragmentAjaxCallback<String>(fragment, aq, null) {
			protected void fragmentCallback(String url, String object, AjaxStatus status) {
				delivered[0]++;
			}
		}.callback("u", "result", null);
		// Each round resumes and calls onFragmentResume, then pauses again; three rounds show that
		// a delivered response is not replayed.
		for (int i = 0; i < 3; i++) {
			controller.resume();
			aq.onFragmentResume();
			controller.pause();
		}
		assertEquals(1, delivered[0]);
	}
}
