/*
 * Collects either a comment on a place (nickname, email, optional star rating, text) or a feedback
 * message, depending on the IS_COMMENT intent extra, and posts it to the server on a background
 * SendAsync task. onCreate inflates one of two layouts and pre-fills nickname and email from the
 * saved Config. The send methods validate the form, save the credentials and start the task.
 * SendAsync keeps a reference to the activity it reports to and owns that activity's progress
 * dialog; across a configuration change the task is retained and re-attached, which opens a new
 * dialog. A successful comment is returned to the caller as a result extra before the activity
 * finishes.
 */
package eu.calrator.coupani.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.Comment;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.util.Calendar;

/**
 * Activity for adding comments and feedbacks.
 */
public class PlaceAddCommentOrFeedbackActivity extends BaseActivity {

	/**
	 * Key of the result extra holding the new Comment; it is set only after a comment, not a
	 * feedback, is sent successfully.
	 */
	public static final String EXTRA_COMMENT = "comment";

	/**
	 * The send in progress, or null; SendAsync clears it when it reports, and it is handed to the
	 * next instance on rotation.
	 */
	SendAsync sendAsync;

	/**
	 * Created when SendAsync attaches to this activity, and dismissed and nulled when it detaches.
	 */
	ProgressDialog progressDialog;

	private boolean isComment; // add comment activity (otherwise - feedback)

	/**
	 * Is -1 when the PLACE_ID extra is missing; the value is sent to the server unchanged.
	 */
	private long placeId;

	/**
	 * The comment fields are assigned only in comment mode and the feedback fields only in
	 * feedback mode, so the other group stays null.
	 */
	EditText commentEmailEdit;
	EditText commentNicknameEdit;
	RatingBar commentRatingBar;
	EditText commentTextEdit;

	EditText feedbackEmailEdit;
	EditText feedbackNicknameEdit;
	EditText feedbackTextEdit;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, false, false, false);

		setLeaveWarningDialogEnabled(true);

		// A missing IS_COMMENT extra falls back to comment mode.
		isComment = getIntent().getBooleanExtra("IS_COMMENT", true);
		placeId = getIntent().getLongExtra("PLACE_ID", -1);

		if (isComment) {
			setContentView(R.layout.place_add_comment);
		} else {
			setContentView(R.layout.place_add_feedback);
		}

		// After a rotation, the previous instance's task is re-attached so that its result reaches
		// this instance; attaching also shows a fresh progress dialog here.
		if (getLastCustomNonConfigurationInstance() != null) {
			sendAsync = (SendAsync) getLastCustomNonConfigurationInstance();
			sendAsync.setCurrentActivity(this);
		}

		Config conf = MyApplication.getInstance().getConfig();
		String user = conf.getUserNickname();
		String email = conf.getUserEmail();
		// Focus is moved to the text field only when both nickname and email are already saved;
		// otherwise it stays where the layout places it.
		boolean userAndEmailSaved = !TextUtils.isEmpty(user) && !TextUtils.isEmpty(email);

		if (isComment) {
			pageView("/add-comment");

			commentNicknameEdit = (EditText) findViewById(R.id.comment_name_edit);
			commentEmailEdit = (EditText) findViewById(R.id.comment_email_edit);
			commentTextEdit = (EditText) findViewById(R.id.comment_edit);

			// A final local copy is needed by the anonymous clear listener; the field copy is read
			// by sendComment and SendAsync.
			final RatingBar commentRatingBar = (RatingBar) findViewById(R.id.ratingEdit);
			this.commentRatingBar = commentRatingBar;
			Button clearRatingButton = (Button) findViewById(R.id.ratingEditClear);
			clearRatingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					commentRatingBar.setRating(0);
				}
			});

			Button commentButton = (Button) findViewById(R.id.comment_btn_comment);
			commentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendComment();
				}
			});

			commentEmailEdit.setText(email);
			commentNicknameEdit.setText(user);
			if (userAndEmailSaved) {
				commentTextEdit.requestFocus();
			}
		} else {
			pageView("/add-feedback");

			feedbackNicknameEdit = (EditText) findViewById(R.id.feedback_name_edit);
			feedbackEmailEdit = (EditText) findViewById(R.id.feedback_email_edit);
			feedbackTextEdit = (EditText) findViewById(R.id.feedback_edit);

			Button feedbackButton = (Button) findViewById(R.id.feedback_btn_comment);
			feedbackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendFeedback();
				}
			});

			feedbackEmailEdit.setText(email);
			feedbackNicknameEdit.setText(user);

			if (userAndEmailSaved) {
				feedbackTextEdit.requestFocus();
			}
		}
	}

	/** Hands a running send to the instance created after a configuration change. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return sendAsync;
	}

	/** A dialog still showing is closed with its window; an attached send gives the next instance its own. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Stops at the first failing check with a toast: nickname of at least 2 characters, email
	 * accepted by MyApplication.validateEmail, then a rating of at least 1 star or text of at
	 * least 2 characters. For example, rating 3 with empty text passes, while rating 0 with text
	 * "a" fails. Credentials are saved before the send starts, so they are kept even if the send
	 * fails.
	 */
	private void sendComment() {
		if (commentNicknameEdit.getText().toString().length() < 2) {
			Toast.makeText(this, R.string.place_detail_empty_nickname_error, Toast.LENGTH_SHORT).show();
		} else if (!validateEmail(commentEmailEdit.getText().toString())) {
			Toast.makeText(this, R.string.place_detail_invalid_email_error, Toast.LENGTH_SHORT).show();
		} else if (commentRatingBar.getRating() < 1
				&& commentTextEdit.getText().toString().length() < 2) {
			Toast.makeText(this, R.string.place_detail_invalid_comment_error, Toast.LENGTH_SHORT).show();
		} else {
			saveCredentials();
			// The int cast truncates a fractional rating, so 2.5 stars becomes 2.
			sendAsync = new SendAsync(placeId, commentNicknameEdit.getText().toString(),
					commentEmailEdit.getText().toString(), commentTextEdit.getText().toString(), (int) commentRatingBar
							.getRating(), this);
			sendAsync.execute();
		}
	}

	/**
	 * Same nickname and email checks as sendComment, but text of at least 2 characters is always
	 * required because there is no rating.
	 */
	private void sendFeedback() {
		if (feedbackNicknameEdit.getText().toString().length() < 2) {
			Toast.makeText(this, R.string.place_detail_empty_nickname_error, Toast.LENGTH_SHORT).show();
		} else if (!validateEmail(feedbackEmailEdit.getText().toString())) {
			Toast.makeText(this, R.string.place_detail_invalid_email_error, Toast.LENGTH_SHORT).show();
		} else if (feedbackTextEdit.getText().toString().length() < 2) {
			Toast.makeText(this, R.string.place_detail_invalid_comment_error, Toast.LENGTH_SHORT).show();
		} else {
			saveCredentials();
			sendAsync = new SendAsync(placeId, feedbackNicknameEdit.getText().toString(),
					feedbackEmailEdit.getText().toString(), feedbackTextEdit.getText().toString(), this);
			sendAsync.execute();
		}
	}

	/**
	 * Stores the email and nickname of the layout in use, which is where onCreate reads them from
	 * the next time.
	 */
	private void saveCredentials() {
		if (isComment) {
			MyApplication.getInstance().saveCredentials(commentEmailEdit.getText().toString(),
					commentNicknameEdit.getText().toString());
		} else {
			MyApplication.getInstance().saveCredentials(feedbackEmailEdit.getText().toString(),
					feedbackNicknameEdit.getText().toString());
		}
	}

	private boolean validateEmail(String email) {
		return MyApplication.getInstance().validateEmail(email);
	}

	/** Async sending comment or feedback to server */
	private static class SendAsync extends AsyncTask<Void, Void, Boolean> {

		private enum Type {
			COMMENT, FEEDBACK
		}

		/**
		 * Set by the constructor that was used: the one taking a rating gives COMMENT.
		 */
		Type type;

		/**
		 * The activity that receives the result; once it is null, onPostExecute does nothing.
		 */
		private PlaceAddCommentOrFeedbackActivity currentActivity;

		private long placeId;
		private String nickname;
		private String email;
		private String text;
		private int rating;

		/**
		 * Attaching the activity here shows the progress dialog as soon as the task is created.
		 */
		public SendAsync(long placeId, String nickname, String email, String text, int rating,
				PlaceAddCommentOrFeedbackActivity curAct) {
			this.placeId = placeId;
			this.nickname = nickname;
			this.email = email;
			this.text = text;
			this.rating = rating;

			setCurrentActivity(curAct);
			type = Type.COMMENT;
		}

		/**
		 * The rating is left at 0 because the feedback call does not take it.
		 */
		public SendAsync(long placeId, String nickname, String email, String text,
				PlaceAddCommentOrFeedbackActivity curAct) {
			this.placeId = placeId;
			this.nickname = nickname;
			this.email = email;
			this.text = text;

			setCurrentActivity(curAct);
			type = Type.FEEDBACK;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;

			try {
				b = (type == Type.COMMENT ? new ServerClient().addComment(placeId, nickname, email, text, rating)
						: new ServerClient().addFeedback(placeId, nickname, email, text));
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (currentActivity != null) {
				super.onPostExecute(result);
				// On failure the form keeps its input so the user can retry; sendAsync is cleared
				// so that a new send can start, and detaching dismisses the dialog.
				if (!result) {
					Toast.makeText(currentActivity, R.string.place_detail_send_error, Toast.LENGTH_SHORT).show();
					currentActivity.sendAsync = null;
					setCurrentActivity(null);
				} else {
					if (type == Type.COMMENT) {
						Intent intent = new Intent();
						// The Comment is built from the current form values, not from a server
						// response, with Long.MAX_VALUE as its first argument and the current time
						// in milliseconds as its third.
						intent.putExtra(EXTRA_COMMENT, new Comment(Long.MAX_VALUE, currentActivity.commentNicknameEdit
								.getText().toString(), Calendar.getInstance().getTimeInMillis(),
								(int) currentActivity.commentRatingBar.getRating(), currentActivity.commentTextEdit
										.getText().toString(), null));
						currentActivity.setResult(RESULT_OK, intent);
						currentActivity.commentTextEdit.setText("");
						currentActivity.commentRatingBar.setRating(0);
						Toast.makeText(currentActivity, R.string.place_detail_comment_sent, Toast.LENGTH_SHORT).show();
					} else {
						currentActivity.feedbackTextEdit.setText("");
						Toast.makeText(currentActivity, R.string.place_detail_feedback_sent, Toast.LENGTH_SHORT).show();
					}

					// Detaching comes last because setCurrentActivity(null) reaches the dialog
					// through currentActivity, which must still be set at that point.
					currentActivity.sendAsync = null;
					currentActivity.finish();
					setCurrentActivity(null);
				}
			}
		}

		/**
		 * Attaching records the activity and stores a newly shown dialog on it. Detaching first
		 * dismisses and clears the attached activity's dialog, then drops the reference, so it
		 * expects that activity's progressDialog to be non-null.
		 */
		public void setCurrentActivity(PlaceAddCommentOrFeedbackActivity currActivity) {
			if (currActivity == null) {
				if (currentActivity != null) {
					currentActivity.progressDialog.dismiss();
					currentActivity.progressDialog = null;
				}
				currentActivity = currActivity;
			} else {
				currentActivity = currActivity;
				// currentActivity must be assigned before initProgressDialog runs, because the
				// dialog is built from it.
				currActivity.progressDialog = initProgressDialog();
			}
		}

		private ProgressDialog initProgressDialog() {
			ProgressDialog pd = new ProgressDialog(currentActivity);
			pd.setTitle(currentActivity.getString(R.string.sending));
			pd.setMessage(currentActivity.getString(R.string.please_wait));
			// Not cancelable, so the user cannot dismiss the dialog while the send is running.
			pd.setCancelable(false);
			pd.show();

			return pd;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
		// Styles only the views of the layout chosen in onCreate; the branches differ in their
		// ids, and only the comment layout has the tip text.
		if (isComment) {
			StyleManager.background(findViewById(R.id.scrollView));
			StyleManager.header((TextView) findViewById(R.id.comment_header));
			StyleManager.text((TextView) findViewById(R.id.tip));
			StyleManager.editText((EditText) findViewById(R.id.comment_name_edit));
			StyleManager.editText((EditText) findViewById(R.id.comment_email_edit));
			StyleManager.editText((EditText) findViewById(R.id.comment_edit));
			StyleManager.buttonSubmit((Button) findViewById(R.id.comment_btn_comment));
		} else {
			StyleManager.background(findViewById(R.id.scrollView));
			StyleManager.header((TextView) findViewById(R.id.feedback_header));
			StyleManager.editText((EditText) findViewById(R.id.feedback_name_edit));
			StyleManager.editText((EditText) findViewById(R.id.feedback_email_edit));
			StyleManager.editText((EditText) findViewById(R.id.feedback_edit));
			StyleManager.buttonSubmit((Button) findViewById(R.id.feedback_btn_comment));
		}
	}
}
