/*
 * Covers the place detail screen. It is opened from the home list, and it reloads comments and
 * photos, copies the GPS text and shares a link. That link resolves back to the detail and opens
 * the same place. Further tests cover a link without an id and a link to an id the server lacks,
 * both of which close with a toast. They also cover a listed place the server no longer has, and
 * the map placeholder for a place without photos. A comment is added through ServerClient before
 * opening, so its presence proves a reload happened. shareText() digs the share intent out of
 * ActionBarSherlock by reflection.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.androidquery.util.Constants;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.Config;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.PlaceImage;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.view.HorizontalListView;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import android.os.Looper;

/** Job 8: the place detail (PlaceDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailActivityTest {

	/** Opened from the list, it reloads comments (today's as "Today") and photos, copies GPS, and shares a link that opens the place. */
	@Test
	public void detailFromListReloadsSharesLinkThatOpensThePlace() throws Exception {
		HomeActivity home = AppTestSupport.home();
		String text = "Detail test " + System.nanoTime();
		// Added before the detail opens, so it can only appear if the detail fetches comments from
		// the server.
		assertTrue(new ServerClient().addComment(1, "Tester", "t@example.org", text, 5));
		ListView places = (ListView) home.findViewById(R.id.place_list);
		// Finds the list position of place id 1, which clicks and adapter lookups below rely on.
		int index = 0;
		while (places.getAdapter().getItemId(index) != 1L) {
			index++;
		}
		// Called before getChildAt, so the row views exist to be clicked.
		AppTestSupport.rows(places);
		places.performItemClick(places.getChildAt(index), index, 1L);
		final PlaceDetailActivity detail = AppTestSupport.follow(home, PlaceDetailActivity.class).get();
		final HorizontalListView strip = (HorizontalListView) detail.findViewById(R.id.image_horizontal_list_view);
		// The strip holding two or more photos means the server reload has finished.
		assertTrue("not reloaded", AppTestSupport.idleUntil(() -> strip.getAdapter().getCount() >= 2, 30000));

		assertEquals("Rybník Pařez", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("Lake", ((TextView) detail.findViewById(R.id.type_name)).getText().toString());
		// Thumbnail URLs are the photo's file name with ".thumb.jpg" appended.
		assertTrue(((PlaceImage) strip.getAdapter().getItem(0)).getThumbUrl().endsWith("/photos/1-1.jpg.thumb.jpg"));
		assertTrue(((PlaceImage) strip.getAdapter().getItem(1)).getThumbUrl().endsWith("/photos/1-2.jpg.thumb.jpg"));
		// Rows are joined with newlines, so each contains() check searches the whole comment list.
		String comments = String.join("\n", AppTestSupport.rows((ListView) detail.findViewById(R.id.list)));
		// A comment made today shows "Today" in place of a date.
		assertTrue(comments, comments.contains("Tester | Today | "));
		assertTrue(comments, comments.contains(text));
		// The expected date is formatted with the device's date format from a fixed timestamp, so
		// the check holds in any locale.
		String janaDate = android.text.format.DateFormat.getDateFormat(detail).format(new Date(1370000000000L));
		assertTrue(comments, comments.contains("Jana | " + janaDate + " | "));
		assertTrue(comments, comments.contains("Petr | "));
		assertTrue(strip.getChildCount() >= 2);

		TextView gps = (TextView) detail.findViewById(R.id.gps);
		gps.performClick();
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard must hold exactly the GPS view's visible text.
		assertEquals(gps.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		String[] share = shareText(detail).split("\n");
		// The link is the last line of the shared text.
		String link = share[share.length - 1];
		assertEquals(Config.SERVER_URL + "/mista/rybnik-parez-1", link);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The package manager must resolve the link to the detail activity, so the manifest's
		// filter for such links is tested too.
		assertEquals(PlaceDetailActivity.class.getName(), detail.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// Opening by the link alone, with no place extra, must still load the place and its
		// photos.
		PlaceDetailActivity opened = Robolectric.buildActivity(PlaceDetailActivity.class, view).setup().get();
		assertEquals("Rybník Pařez", ((TextView) opened.findViewById(R.id.name)).getText().toString());
		assertTrue(((HorizontalListView) opened.findViewById(R.id.image_horizontal_list_view)).getAdapter().getCount() >= 2);
	}

	/** A link whose end is not a place id shows the invalid-link toast and closes. */
	@Test
	public void linkWithoutIdClosesWithToast() throws Exception {
		AppTestSupport.prepare(true);
		// The path ends without a "-id" part, so no place id can be read from it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.SERVER_URL + "/mista/rybnik-parez"));
		// Only create() runs, because the activity finishes inside onCreate.
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, view).create().get();
		assertTrue(detail.isFinishing());
		assertEquals(detail.getString(R.string.place_detail_invalid_place_url), ShadowToast.getTextOfLatestToast());
	}

	/** A link to a place that the server does not know closes with the loading error toast (else its menu fails on the missing place). */
	@Test
	public void linkToUnknownPlaceClosesWithToast() throws Exception {
		AppTestSupport.prepare(true);
		// The id 999 is taken as unknown to the server, so the load fails.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.SERVER_URL + "/mista/gone-999"));
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, view).create().get();
		assertTrue(detail.isFinishing());
		assertEquals(detail.getString(R.string.place_detail_error_when_loading_place), ShadowToast.getTextOfLatestToast());
	}

	/** A listed place that the server no longer has: the reload shows the error views and keeps the place. */
	@Test
	public void placeGoneFromServerShowsLoadError() throws Exception {
		AppTestSupport.prepare(true);
		// A real local place is given an id the server does not know. The reload fails, but the
		// locally held fields must still show.
		PlaceStructure gone = DAOFactory.getInstance().getPlaceDAO().readPlace(2);
		gone.id = 999;
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, new Intent().putExtra(PlaceDetailActivity.INTENT_PLACE, gone)).setup().get();
		View error = detail.findViewById(R.id.comments_error);
		assertTrue(AppTestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE, 30000));
		assertEquals("Jezero Hořejší", ((TextView) detail.findViewById(R.id.name)).getText().toString());
	}

	/** A place without photos opened by its link asks for the map placeholder again once laid out, as wide as its view. */
	@Test
	public void linkToPlaceWithoutPhotosAsksForMapOfViewWidth() throws Exception {
		AppTestSupport.prepare(true);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.SERVER_URL + "/mista/jezero-horejsi-2"));
		PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, view).setup().get();
		View map = detail.findViewById(R.id.image_empty);
		// The condition never holds, so this only gives layout and the second request 300 ms.
		AppTestSupport.idleUntil(() -> false, 300);
		assertTrue(map.getWidth() > 1);
		String url = String.valueOf(map.getTag(Constants.TAG_URL));
		// The requested width is the view's width plus one, so a view 480 wide asks for
		// "&size=481x".
		assertTrue(url, url.contains("&size=" + (map.getWidth() + 1) + "x"));
	}

	/** The share intent that the menu's ShareActionProvider holds (ABS keeps it in its package-private chooser model). */
	private static String shareText(PlaceDetailActivity gDetail) throws Exception {
		// Runs pending main-looper work so the options menu and its share provider are set up.
		shadowOf(Looper.getMainLooper()).idle();
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		// The chooser model is fetched by the history file name ShareActionProvider uses by
		// default, so it is the instance holding the menu's intent.
		Object chooser = get.invoke(null, gDetail, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		java.lang.reflect.Method getIntent = model.getMethod("getIntent");
		getIntent.setAccessible(true);
		Intent intent = (Intent) getIntent.invoke(chooser);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
