/*
 * Opens the about screen from a loaded home screen through the action bar item. It then compares
 * each shown text with the values it is built from: the version, the build date, the config's
 * about text and the client web address.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: about (AboutActivity). */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/** The action bar's about item opens it with the short version, build date, the config's text and web link. */
	@Test
	public void aboutShowsVersionDateTextAndLink() throws Exception {
		// home() stores the config first, so the about screen has a config to show.
		HomeActivity home = AppTestSupport.home();
		shadowOf(home).clickMenuItem(BaseActivity.ACTION_BAR_ABOUT);
		AboutActivity about = AppTestSupport.follow(home, AboutActivity.class).get();
		// The date is formatted with the activity's own date format, which the shown text must
		// match.
		String date = android.text.format.DateFormat.getDateFormat(about).format(MyApplication.getInstance().getApplicationBuildDate());
		// global_version gets the version "1.0" and the formatted build date.
		assertEquals(about.getString(R.string.global_version, "1.0", date), ((TextView) about.findViewById(R.id.version)).getText().toString());

		ApplicationConfig.About config = MyApplication.getInstance().getAppConfig().about;
		assertEquals(config.text.getString(), ((TextView) about.findViewById(R.id.text)).getText().toString());
		TextView web = (TextView) about.findViewById(R.id.web_link);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(config.client.web, web.getText().toString());
		// The web text must carry a link span; links[0] throws when it has none.
		URLSpan[] links = ((Spanned) web.getText()).getSpans(0, web.length(), URLSpan.class);
		assertEquals("http://" + config.client.web, links[0].getURL());
	}
}
