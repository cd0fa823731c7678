/*
 * Drives the app from its launcher to the home screen under Robolectric and checks what the user
 * would see. The first test takes the home activity from AppTestSupport.start and idles until the
 * place list has rows. It then prints each action-bar tab's label, the header text and the list
 * rows, and checks that there are two tabs and more than three rows. The second test makes
 * StubServer answer an invalid config, waits for the start activity's error text, then restores
 * the config and waits for the activity to finish.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/**
 * The app's start (the README's start command runs this class): the launcher activity loads the
 * config and the places, opens the home screen, and its tabs and place rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startEndsInHomeWithPlacesListed() throws Exception {
		final HomeActivity home = AppTestSupport.start();
		final ListView list = (ListView) home.findViewById(R.id.place_list);
		// The list fills asynchronously and the adapter can still be null right after start, so
		// the main looper is idled until an adapter with rows exists, giving up after 30000 ms.
		assertTrue("no places listed", AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));

		ActionBar bar = home.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Each tab shows a custom view whose label is its text1 TextView; a tab without a
			// custom view would throw a NullPointerException here.
			tabs.append("[").append(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.text1)).getText()).append("] ");
		}
		System.out.println("Home screen tabs: " + tabs.toString().trim());
		System.out.println(((TextView) home.findViewById(R.id.places_around_text)).getText());
		List<String> rows = AppTestSupport.rows(list);
		for (String row : rows) {
			System.out.println("  " + row);
		}
		assertEquals(2, bar.getTabCount());
		// Besides the count, the first row must read name, type and distance: digits, dots or
		// commas, then m or km, as in "A | B | 1,2 km" or "850 m".
		assertTrue(rows.size() > 3);
		// name | type | distance
		assertTrue(rows.get(0), rows.get(0).matches(".+ \\| .+ \\| [0-9.,]+ ?k?m"));
	}

	/** An invalid config on the first start, with none stored: the error shows and the start retries until the config is valid. */
	@Test
	public void invalidConfigShowsErrorAndRetries() throws Exception {
		AppTestSupport.prepare(false);
		// The config text is set after prepare and before the activity is built, so the very first
		// config request already gets the invalid body.
		StubServer.configText = "not a config";
		try {
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			TextView error = (TextView) start.findViewById(R.id.textViewError);
			// The expected prefix comes from the same string resource, so the check does not
			// depend on the translation.
			assertTrue(AppTestSupport.idleUntil(() -> error.getText().toString().startsWith(start.getString(R.string.start_activity_server_error)), 30000));
			// Clearing the text lets a later retry get a valid config; the activity finishing
			// shows that the start went past the config, and this wait is longer than the one for
			// the error.
			StubServer.configText = null;
			assertTrue(AppTestSupport.idleUntil(() -> start.isFinishing(), 60000));
		} finally {
			// StubServer.configText is shared static state, so it is reset even when an assertion
			// fails, keeping the invalid config out of later tests.
			StubServer.configText = null;
		}
	}
}
