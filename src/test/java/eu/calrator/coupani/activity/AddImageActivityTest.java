/*
 * Drives adding a photo end to end against the stub server. The place detail offers a pick, the
 * picked file opens the add-image form, the form refuses a bad nickname and then uploads, and the
 * detail reloads until its gallery holds the new photo. Two smaller tests check that a gallery
 * content URI leaves no closed managed cursor and that decoding with no size limit keeps the full
 * width. All use one JPEG in the app's files folder, written fresh by photo().
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.PlaceImage;
import eu.calrator.coupani.tool.BitmapDecoder;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Job 11: a photo picked on the place detail is checked, uploaded, and the detail reloads with it. */
@RunWith(RobolectricTestRunner.class)
public class AddImageActivityTest {

	@Test
	public void photoFromGalleryIsUploadedAndTheDetailShowsIt() throws Exception {
		AppTestSupport.prepare(true);
		// The place is loaded from the stub server on the test thread and handed over as the
		// detail's extra.
		Intent open = new Intent(MyApplication.getInstance(), PlaceDetailActivity.class).putExtra(PlaceDetailActivity.INTENT_PLACE, new ServerClient().loadPlace(5));
		final PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, open).setup().get();
		// Waits until the image loading indicator is gone before using the screen.
		assertTrue(AppTestSupport.idleUntil(() -> detail.contentHolder.imageLoading.getVisibility() != View.VISIBLE, 20000));
		detail.findViewById(R.id.upload_image_button).performClick();
		// Choosing the dialog's second item makes the detail start an activity for a result, the
		// pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		File photo = photo();
		// Answers that pick with a file URI of the test photo, as a picker would.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The detail starts the add-image form on that result.
		final AddImageActivity form = AppTestSupport.follow(detail, AddImageActivity.class).get();
		((EditText) form.findViewById(R.id.add_image_nickname)).setText("Jo");
		((EditText) form.findViewById(R.id.add_image_email_edit)).setText("jo@example.com");
		// A unique description, so a photo from an earlier run on the stub server cannot satisfy
		// hasPhoto.
		final String title = "Pier " + System.nanoTime();
		((EditText) form.findViewById(R.id.add_image_description_edit)).setText(title);
		form.findViewById(R.id.add_image_send_btn).performClick();
		// A two-letter nickname is refused with the empty-nickname message.
		assertEquals(form.getString(R.string.add_image_empty_nickname_error), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.add_image_nickname)).setText("Joe");
		form.findViewById(R.id.add_image_send_btn).performClick();
		// Confirms the dialog shown before sending.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The form finishes only after the upload has answered.
		assertTrue("upload did not finish", AppTestSupport.idleUntil(() -> form.isFinishing(), 30000));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Hands the form's result to the detail, which Robolectric does not do by itself between
		// separately built activities.
		shadowOf(detail).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// The detail must reload the place until its gallery has an image with this title and the
		// second nickname.
		assertTrue("the detail has not the new photo", AppTestSupport.idleUntil(() -> hasPhoto(detail, title), 20000));
		// The upload must leave no descriptor open on the photo file.
		assertEquals("the photo is left open", 0, openCount(photo));
	}

	/** Android requeries an activity's managed cursors when it comes back after a stop, and a closed one makes that throw. */
	@Test
	public void galleryPhotoLeavesNoClosedManagedCursor() throws Exception {
		AppTestSupport.prepare(true);
		// Writes the file the fake gallery points at.
		photo();
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		Intent open = new Intent(MyApplication.getInstance(), AddImageActivity.class).putExtra(AddImageActivity.EXTRA_IMAGE, Uri.parse("content://gallery/1")).putExtra(AddImageActivity.EXTRA_PLACE_ID, 5L);
		AddImageActivity form = Robolectric.buildActivity(AddImageActivity.class, open).setup().get();
		// A managed cursor the activity has closed would throw when the activity requeries it
		// after a stop.
		assertTrue(shadowOf(form).getManagedCursors().stream().noneMatch(Cursor::isClosed));
	}

	@Test
	public void photoWithNoSizeLimitDecodesAtFullSize() throws Exception {
		File photo = photo();
		Bitmap[] decoded = new Bitmap[1];
		// A second thread decodes. join waits at most 10 s; if it runs out, decoded[0] stays null
		// and the next line throws.
		Thread decode = new Thread(() -> decoded[0] = BitmapDecoder.decodeFile(photo, 0, 0));
		decode.start();
		decode.join(10000);
		// 64 is the width photo() draws, so no downscaling happened.
		assertEquals(64, decoded[0].getWidth());
	}

	/** A gallery that knows photo.jpg by its path in the MediaStore's _data column. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * An in-memory database answers every query with one row whose _data column holds the
		 * photo's path; the uri, projection and selection are ignored.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return SQLiteDatabase.create(null).rawQuery("SELECT ? AS _data", new String[] { file().getPath() }); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static File file() {
		return new File(MyApplication.getInstance().getFilesDir(), "photo.jpg");
	}

	/** How many of this process's file descriptors are open on the file. */
	private static int openCount(File gFile) throws Exception {
		int count = 0;
		// Each entry of /proc/self/fd is a link to what that descriptor has open, so this works
		// only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// toRealPath resolves links in the photo's path so that it compares equal to the
				// descriptor's target.
				count += Files.readSymbolicLink(fd.toPath()).equals(gFile.toPath().toRealPath()) ? 1 : 0;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return count;
	}

	private static boolean hasPhoto(PlaceDetailActivity gDetail, String gTitle) {
		for (PlaceImage image : gDetail.place.gallery) {
			// Title and nickname must both match, so an image with the same title from another
			// author does not count.
			if (gTitle.equals(image.title) && "Joe".equals(image.author)) {
				return true;
			}
		}
		return false;
	}

	private static File photo() throws Exception {
		// A 64 x 48 solid blue bitmap saved as JPEG at quality 90, overwriting any earlier file.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = file();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
