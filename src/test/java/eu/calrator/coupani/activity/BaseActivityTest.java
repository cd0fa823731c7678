/*
 * Checks the leave confirmation of a form activity. With text typed into a comment form, Back
 * opens a dialog; its negative button keeps the form open and its positive button finishes it.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.MyApplication;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: Back on a form asks before leaving; Leave closes it, Cancel keeps it. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void backOnAFormAsksBeforeLeaving() throws Exception {
		AppTestSupport.prepare(true);
		// These extras open the form as a comment on place 1.
		Intent intent = new Intent(MyApplication.getInstance(), PlaceAddCommentOrFeedbackActivity.class).putExtra("IS_COMMENT", true).putExtra("PLACE_ID", 1L);
		PlaceAddCommentOrFeedbackActivity form = Robolectric.buildActivity(PlaceAddCommentOrFeedbackActivity.class, intent).setup().get();
		((EditText) form.findViewById(R.id.comment_edit)).setText("Half written");

		// Called directly, as the Back key would call it.
		form.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must exist and be showing, and its message is the leave question.
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(form.getString(R.string.global_leave_dialog), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the click posted to the main looper before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(form.isFinishing());

		form.onBackPressed();
		// The second Back opens a fresh dialog, so the latest one is read again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("Leave did not close the form", form.isFinishing());
	}
}
