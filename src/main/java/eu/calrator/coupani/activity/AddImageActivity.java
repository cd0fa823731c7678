/*
 * Lets the user attach a picked image to a place: it shows a rotated preview, collects a nickname,
 * email and description, and uploads them to the server. sendImage validates the form and opens a
 * confirm dialog. Confirming runs uploadImage, which saves the credentials, shows a blocking
 * progress dialog and calls ServerClient.sendImage. On a successful JSON reply, the callback
 * returns the uploaded image URL, author and description through setResult and finishes. The leave
 * warning is enabled, so the back button asks for confirmation.
 */
package eu.calrator.coupani.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.tool.BitmapDecoder;
import eu.calrator.coupani.tool.BitmapProcessor;
import eu.calrator.coupani.tool.GetImageHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AddImageActivity extends BaseActivity {
	
	private static final int
		CONFIRM_SEND_DIALOG = 388734388
	;
	
	
	/**
	 * EXTRA_IMAGE carries the image Uri in and EXTRA_PLACE_ID the place id; the RESULT_ keys name
	 * the extras of the RESULT_OK intent returned to the caller.
	 */
	public static final String
		EXTRA_IMAGE = "image",
		EXTRA_PLACE_ID = "place_id",
		
		RESULT_EXTRA_AUTHOR_NAME = "author_name",
		RESULT_EXTRA_DESCRIPTION = "description",
		RESULT_EXTRA_IMAGE_URL = "image_url",
		
		TAG = "AddImageActivity"
	;

	
	/**
	 * uri and placeId are read once in onCreate and reused by uploadImage; dialog holds the
	 * progress dialog so that the upload callback and onDestroy can dismiss it.
	 */
	AQuery aq;
	Uri uri;
	long placeId;
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, false, false, false);

		setLeaveWarningDialogEnabled(true);
		pageView("/add-image");
		
		aq = new AQuery(this);
		setContentView(R.layout.add_image_activity);

		uri = getIntent().getParcelableExtra(EXTRA_IMAGE);
		// A missing place id falls back to 0.
		placeId = getIntent().getLongExtra(EXTRA_PLACE_ID, 0);
		Bitmap imageBitmap = BitmapDecoder.decodeFile(uri, this, 600, 400);
		File imageFile = GetImageHelper.getRealPathFromURI(this, uri);
		
		// The bitmap decoded with the 600 and 400 bounds is rotated by the EXIF orientation read
		// from the file's real path, so the preview matches the orientation stored in the file.
		int imageRotationDegrees = GetImageHelper.getExifOrientation(imageFile.getAbsolutePath());
		
        imageBitmap = BitmapProcessor.rotate(imageBitmap,imageRotationDegrees);
        
		ImageView imageView = aq.id(R.id.image).getImageView();
		aq.id(imageView).image(imageBitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		
		final Config conf = MyApplication.getInstance().getConfig();
		
		aq.id(R.id.add_image_send_btn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendImage();
			}
		});
		String user = conf.getUserNickname(); 
		String email = conf.getUserEmail();
		
		aq.id(R.id.add_image_nickname).text(user);
		aq.id(R.id.add_image_email_edit).text(email);
		
		// When both nickname and email are prefilled from the saved settings, focus goes straight
		// to the description field.
		if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(email)) {
			aq.id(R.id.add_image_description_edit).getEditText().requestFocus();
		}
		
		// A SaveState retained across a configuration change restores the typed description. If
		// its upload flag is set, it restarts sendImage, which validates again and reopens the
		// confirm dialog.
		SaveState savedState = (SaveState) getLastNonConfigurationInstance();
		if(savedState != null) {
			aq.id(R.id.add_image_description_edit).text(savedState.description);
			if (savedState.upload) {
				sendImage();
			}
		}
		
	}
	
	/**
	 * Snapshot of the typed description and of whether an upload was pending, read back in
	 * onCreate.
	 */
	private class SaveState {
		String description;
		boolean upload;
		public SaveState(String description, boolean upload) {
			this.description = description;
			this.upload = upload;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a progress dialog window from outliving the activity if it is
		// destroyed while an upload runs.
		if (dialog != null) {
			dialog.dismiss();
		}
		ImageView imageView = (ImageView) findViewById(R.id.image);
		
		// Memory ! 
		BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
		// The bitmap is detached from the view before it is recycled, so the view never draws a
		// recycled bitmap.
		if(bd!=null) {
			imageView.setImageBitmap(null);
			bd.getBitmap().recycle();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		// Pressing Send starts uploadImage; Cancel only closes the dialog.
		case CONFIRM_SEND_DIALOG:
			result = new AlertDialog.Builder(this)
			.setMessage(R.string.global_send_dialog)
			.setPositiveButton(R.string.global_send, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					uploadImage();
				}
			})
			.setNegativeButton(R.string.global_cancel, null)
			.create();
			break;
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	/**
	 * Validates and asks for confirmation only; the upload itself runs in uploadImage when the
	 * positive button is pressed.
	 */
	private void sendImage(){
		
		if(validate()) {
			showDialog(CONFIRM_SEND_DIALOG);
		}
		
	}
	private void uploadImage(){
		final String imageDescription = aq.id(R.id.add_image_description_edit).getText().toString();
		final String imageAuthor = aq.id(R.id.add_image_nickname).getText().toString();
		final String imageAuthorEmail = aq.id(R.id.add_image_email_edit).getText().toString();
		// Nickname and email are stored before the upload, so they prefill the form next time even
		// if the upload fails.
		MyApplication.getInstance().saveCredentials(imageAuthorEmail, imageAuthor);
		final File imageFile = GetImageHelper.getRealPathFromURI(this, uri);
		initProgressDialog();
		ServerClient.sendImage(imageFile, placeId, imageAuthorEmail, imageAuthor, imageDescription, getApplicationContext(), this, new AjaxCallback<JSONObject>(){
			@Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
				// The progress dialog is closed first, so every outcome, error toasts included,
				// leaves the screen usable again.
				dialog.dismiss();
				if(json != null) {
					if(json.has("error")) {
						Toast.makeText(AddImageActivity.this, getString(R.string.add_image_image_upload_error), Toast.LENGTH_SHORT).show();
					} else {
						
						try {
							// get throws JSONException when the reply has no ok key. That case
							// reaches the same error toast as a missing data.uploaded_image.
							json.get("ok");
							Intent intent = new Intent();
							intent.putExtra(RESULT_EXTRA_IMAGE_URL, json.getJSONObject("data").getString("uploaded_image"))
								.putExtra(RESULT_EXTRA_AUTHOR_NAME, imageAuthor)
								.putExtra(RESULT_EXTRA_DESCRIPTION, imageDescription);
							Toast.makeText(AddImageActivity.this, getString(R.string.add_image_image_uploaded), Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK, intent);
							finish();
						} catch (JSONException e) {
							if(Config.DEBUG) {
								e.printStackTrace();
							}
							Toast.makeText(AddImageActivity.this, getString(R.string.add_image_image_upload_error), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(AddImageActivity.this, getString(R.string.add_image_image_upload_error), Toast.LENGTH_SHORT).show();
				}
				
		    }
		});
	}
	
	private boolean validate() {
		String user = aq.id(R.id.add_image_nickname).getText().toString();
		String email = aq.id(R.id.add_image_email_edit).getText().toString();
		
		// Nicknames shorter than 3 characters are rejected: Al (2) fails and Ala (3) passes. The
		// description is not checked and may be empty.
		if(user.length()<3) {
			Toast.makeText(this, R.string.add_image_empty_nickname_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(!MyApplication.getInstance().validateEmail(email)) {
			Toast.makeText(this, R.string.add_image_invalid_email, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	private void initProgressDialog() {
		// prepare the dialog box
		dialog = new ProgressDialog(this);
		// set a message text
		dialog.setTitle(getString(R.string.sending));
		dialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss it; only the upload callback or onDestroy
        // closes it.
        dialog.setCancelable(false);
		// show it
		dialog.show();
	}
	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
		StyleManager.background(findViewById(R.id.scrollview));
		StyleManager.header((TextView)findViewById(R.id.add_image_header));
		StyleManager.editText((EditText)findViewById(R.id.add_image_nickname));
		StyleManager.editText((EditText)findViewById(R.id.add_image_email_edit));
		StyleManager.editText((EditText)findViewById(R.id.add_image_description_edit));
		StyleManager.buttonSubmit((Button)findViewById(R.id.add_image_send_btn));
	}
	
}
