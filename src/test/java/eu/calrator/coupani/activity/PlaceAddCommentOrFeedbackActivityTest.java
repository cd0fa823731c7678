/*
 * Exercises the form the place detail opens, which the IS_COMMENT extra switches between a rated
 * comment and an error report. Successful sends are confirmed by the form closing with RESULT_OK.
 * A comment is also read back from the server's place detail, and a report is checked against the
 * app's log. Invalid input must be refused locally, with no send started. One test holds
 * AsyncTask's serial executor so that the screen turns mid-send, then checks that the progress
 * dialog moves to the rebuilt form. controller() builds each form for the shared place id.
 */
package eu.calrator.coupani.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.RatingBar;

import eu.calrator.coupani.AppTestSupport;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.Comment;
import eu.calrator.vozejkmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** Jobs 9 and 10: a comment and an error report sent from the form the place detail opens. */
@RunWith(RobolectricTestRunner.class)
public class PlaceAddCommentOrFeedbackActivityTest {

	/**
	 * Every test posts to this one place, so each run's text carries a nanoTime suffix to tell its
	 * comments apart.
	 */
	private static final long PLACE_ID = 3;

	@Test
	public void commentIsSentAndTheServerDetailHoldsIt() throws Exception {
		final PlaceAddCommentOrFeedbackActivity form = open(true);
		String text = "Clear water " + System.nanoTime();
		fill(form, R.id.comment_name_edit, "Jan", R.id.comment_email_edit, "jan@example.com", R.id.comment_edit, text);
		((RatingBar) form.findViewById(R.id.ratingEdit)).setRating(4);
		form.findViewById(R.id.comment_btn_comment).performClick();

		// Closing is the success signal, and the send gets up to 20 s.
		assertTrue("form not closed", AppTestSupport.idleUntil(() -> form.isFinishing(), 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result intent returns the sent comment, so the caller can show it without reloading.
		assertEquals(text, ((Comment) shadowOf(form).getResultIntent().getParcelableExtra(PlaceAddCommentOrFeedbackActivity.EXTRA_COMMENT)).text);
		Comment sent = null;
		// Reads the place back from the server. The last comment with the unique text is kept, and
		// null means it never arrived.
		for (Comment c : new ServerClient().loadPlace(PLACE_ID).comments) {
			sent = text.equals(c.text) ? c : sent;
		}
		assertNotNull("the server has no such comment", sent);
		assertEquals("Jan", sent.authorName);
		assertEquals(4, sent.rating);
	}

	@Test
	public void errorReportIsSent() throws Exception {
		final PlaceAddCommentOrFeedbackActivity form = open(false);
		fill(form, R.id.feedback_name_edit, "Jan", R.id.feedback_email_edit, "jan@example.com", R.id.feedback_edit, "The place is closed " + System.nanoTime());
		// Clears the log so that only lines written during this send are scanned below.
		ShadowLog.clear();
		form.findViewById(R.id.feedback_btn_comment).performClick();

		assertTrue("form not closed", AppTestSupport.idleUntil(() -> form.isFinishing(), 20000));
		assertEquals(form.getString(R.string.place_detail_feedback_sent), ShadowToast.getTextOfLatestToast());
		// Any line under the app's log tag that contains a quoted "error" key counts as a server
		// refusal.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyApplication.LOG_TAG)) {
			assertFalse("the server refused: " + item.msg, item.msg.contains("\"error\""));
		}
	}

	@Test
	public void shortNicknameAndBadEmailAreRefused() throws Exception {
		PlaceAddCommentOrFeedbackActivity comment = open(true);
		String text = "Refused " + System.nanoTime();
		// A one-character nickname must be refused before anything is sent.
		fill(comment, R.id.comment_name_edit, "J", R.id.comment_email_edit, "jan@example.com", R.id.comment_edit, text);
		comment.findViewById(R.id.comment_btn_comment).performClick();
		assertEquals(comment.getString(R.string.place_detail_empty_nickname_error), ShadowToast.getTextOfLatestToast());

		PlaceAddCommentOrFeedbackActivity feedback = open(false);
		// An address with no dot in its domain must be refused as invalid.
		fill(feedback, R.id.feedback_name_edit, "Jan", R.id.feedback_email_edit, "jan@example", R.id.feedback_edit, text);
		feedback.findViewById(R.id.feedback_btn_comment).performClick();
		assertEquals(feedback.getString(R.string.place_detail_invalid_email_error), ShadowToast.getTextOfLatestToast());

		// The condition never holds. Waiting 500 ms gives a wrongly started send time to show its
		// dialog.
		AppTestSupport.idleUntil(() -> false, 500);
		// No dialog at all means neither form started a send.
		assertNull("a send started", ShadowDialog.getLatestDialog());
		assertFalse(comment.isFinishing() || feedback.isFinishing());
		for (Comment c : new ServerClient().loadPlace(PLACE_ID).comments) {
			assertFalse("refused comment reached the server", text.equals(c.text));
		}
	}

	@Test
	public void commentSentWhileTheScreenTurnsClosesTheNewForm() throws Exception {
		ActivityController<PlaceAddCommentOrFeedbackActivity> controller = controller(true);
		fill(controller.get(), R.id.comment_name_edit, "Jan", R.id.comment_email_edit, "jan@example.com", R.id.comment_edit, "Turned " + System.nanoTime());
		// holds the send behind another task until the screen has turned
		CountDownLatch hold = new CountDownLatch(1);
		// AsyncTask.SERIAL_EXECUTOR runs one task at a time, so the send queued by the click
		// cannot start until the latch is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		controller.get().findViewById(R.id.comment_btn_comment).performClick();
		// Kept so it can be checked that the rebuilt form dismissed the old instance's dialog.
		ProgressDialog shown = controller.get().progressDialog;
		final PlaceAddCommentOrFeedbackActivity form = controller.recreate().get();
		// Released only after recreate, so the send finishes while the new instance is in front
		// and must close that one.
		hold.countDown();
		assertFalse("the old dialog is left showing", shown.isShowing());
		assertNotNull("the new form shows no progress", form.progressDialog);
		assertTrue("form not closed", AppTestSupport.idleUntil(() -> form.isFinishing(), 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	private static PlaceAddCommentOrFeedbackActivity open(boolean gComment) throws Exception {
		return controller(gComment).get();
	}

	/**
	 * IS_COMMENT true gives the comment form and false the error-report form. Each call prepares
	 * the app afresh.
	 */
	private static ActivityController<PlaceAddCommentOrFeedbackActivity> controller(boolean gComment) throws Exception {
		AppTestSupport.prepare(true);
		Intent intent = new Intent(MyApplication.getInstance(), PlaceAddCommentOrFeedbackActivity.class);
		intent.putExtra("IS_COMMENT", gComment);
		intent.putExtra("PLACE_ID", PLACE_ID);
		return Robolectric.buildActivity(PlaceAddCommentOrFeedbackActivity.class, intent).setup();
	}

	/**
	 * The three field ids differ between the comment and report layouts, so the caller passes the
	 * ids with their values.
	 */
	private static void fill(Activity gActivity, int gNameId, String gName, int gEmailId, String gEmail, int gTextId, String gText) {
		((EditText) gActivity.findViewById(gNameId)).setText(gName);
		((EditText) gActivity.findViewById(gEmailId)).setText(gEmail);
		((EditText) gActivity.findViewById(gTextId)).setText(gText);
	}
}
