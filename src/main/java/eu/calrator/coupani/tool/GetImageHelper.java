/*
 * Lets an Activity obtain one image, either shot by the camera into a temporary file or picked
 * from a gallery, and hands its Uri to the subclass's onPhotoResult. The activity starts a request
 * with one of the two getImage methods and must forward its onActivityResult and
 * onSaveInstanceState calls here. It must also pass the saved Bundle to the constructor, so the
 * pending capture Uri and the last result survive activity recreation. Afterwards getUri or
 * getFile return the result.
 */
package eu.calrator.coupani.tool;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import eu.calrator.coupani.MyApplication;
import eu.calrator.vozejkmap.R;

import java.io.File;
import java.io.IOException;

public abstract class GetImageHelper {
	
	private static final String TAG = "GetImageHelper";

	
	/**
	 * These request codes tell the two launches apart in onActivityResult; results with any other
	 * code are ignored here.
	 */
	private static final int GET_FROM_CAMERA = 24425;

	private static final int GET_FROM_GALLERY = 53908;
	
	
	/**
	 * A fixed name means each capture reuses the same file, and the previous photo is deleted
	 * first.
	 */
	private static final String TEMP_PHOTO_NAME = "tempPhoto" + "677194243" + ".jpg";

	
	
	private final String IMAGE_CAPTURE_URI_INSTANCE_STATE = "image_capture_uri"+ "866056607";
	private final String RESULT_URI_INSTANCE_STATE = "result_uri"+ "866056607";
	
	
	Activity activity;
	

	private Uri mImageCaptureUri;
	private Uri resultUri;
	

	/**
	 * Restoring the capture Uri matters because the activity may be recreated while the camera
	 * runs; without it a camera result carrying no data would be reported as a failure.
	 */
	public GetImageHelper(Activity gActivity, Bundle savedInstanceState) {
		
		if (savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable(IMAGE_CAPTURE_URI_INSTANCE_STATE);
			resultUri = savedInstanceState.getParcelable(RESULT_URI_INSTANCE_STATE);
		}
		
		activity = gActivity;
	}

	
	
	public void getImageFromCamera() {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
	        File path = MyApplication.getInstance() .getConfig().getExternalFilesDir();
	        File photoFile = new File(path, TEMP_PHOTO_NAME );

	        try {
	            // The file is recreated empty; if that fails, the error is logged and the camera
	            // is not started.
	            if (photoFile.exists() == true) {
	            	photoFile.delete();
	            }

	            photoFile.getParentFile().mkdirs();
	            photoFile.createNewFile();

	        } catch (IOException e) {
	        	Log.e(TAG, "Could not create file.", e);
	            return;
	        }
	        
	        Log.d(TAG, path.toString());
	        
			// Kept as the fallback result for when the returned intent carries no data Uri.
			mImageCaptureUri = Uri.fromFile(photoFile);

			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			activity.startActivityForResult(intent, GET_FROM_CAMERA);
		} else {
			Toast.makeText(activity, R.string.get_image_helper_sd_card_required, Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	
	public void getImageFromGallery() {
		// Cleared so that a gallery result without data cannot be mistaken for an earlier camera
		// file.
		mImageCaptureUri = null;
		
		Intent intent = new Intent(Intent.ACTION_PICK,null);
		intent.setType("image/*");
		activity.startActivityForResult(intent, GET_FROM_GALLERY);
	}
	


	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed results end here silently, with no error toast.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GET_FROM_CAMERA:
				onPhotoResult(resultCode, data, GET_FROM_CAMERA);
				break;
			case GET_FROM_GALLERY:
				onPhotoResult(resultCode, data, GET_FROM_GALLERY);
				break;
			}
		}
	}
	

	
	private void onPhotoResult(int resultCode, Intent data, int gGetFrom) {

		if (resultCode == Activity.RESULT_OK) {
			// A data Uri in the intent takes priority. Otherwise the pending capture Uri is used
			// once and then cleared, and with neither the error path runs.
			if (data != null && data.getData() != null) {
				//Output is from gallery.
				resultUri = data.getData();
				onPhotoResult(resultUri);
			} else {
				if (mImageCaptureUri != null) {
					resultUri = mImageCaptureUri;
			        onPhotoResult(mImageCaptureUri);
					mImageCaptureUri = null;
				} else {
					//Failed
					onPhotoResultError(resultCode, data, gGetFrom);
				}
			}
		} else {
			//Failed
			onPhotoResultError(resultCode, data, gGetFrom);
		}
	}
	
	
	
	protected void onPhotoResultError(int resultCode, Intent data, int gGetFrom) {
		int errorResId;
		
		switch (gGetFrom) {
		case GET_FROM_CAMERA:
			errorResId = R.string.get_image_helper_get_photo_from_camera_failed;
			break;
		case GET_FROM_GALLERY:
			errorResId = R.string.get_image_helper_get_photo_from_gallery_failed;
			break;
		default:
			// Any other source value throws, since there is no message for it.
			throw new RuntimeException();
		}
		
		Toast.makeText(activity, errorResId, Toast.LENGTH_LONG).show();
	}

	
	protected abstract void onPhotoResult(Uri uri);

	
	
	/**
	 * Saves both Uris under the keys the constructor reads back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(IMAGE_CAPTURE_URI_INSTANCE_STATE, mImageCaptureUri);
		outState.putParcelable(RESULT_URI_INSTANCE_STATE, resultUri);
	}



	/**
	 * 
	 * @return Uri with GET output. May be gallery image's uri or file's uri. 
	 */
	public Uri getUri() {
		return resultUri;
	}
	
	
	
	/**
	 * 
	 * @return File with GET output. May be null if no result is available. 
	 */
	public File getFile() {
		return (resultUri == null ? null : getRealPathFromURI(activity, resultUri));
	}
	
	
	
	
	/**
	 * Vrati realnou cestu k souboru z uri.
	 * @param gContentUri
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static File getRealPathFromURI(Activity gActivity, Uri gContentUri) {
	    File file;

	    // file: Uris map straight to their path. Others are looked up in MediaStore's DATA column
	    // of the first row, which throws if that column is absent.
	    if (gContentUri.getScheme().equals("file")) {
	    	file = new File(gContentUri.getPath());
	    } else {
		    String[] proj = { MediaStore.Images.Media.DATA };
		    Cursor cursor = gActivity.getContentResolver().query(gContentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
	    	file = new File(cursor.getString(column_index));
		    cursor.close();
	    }

	    return file;
	}
	
	
	
	/**
	 * Gives 0 when the file cannot be read, the tag is missing, or its value is not one of the
	 * three rotations, such as a mirrored orientation.
	 */
	public static int getExifOrientation(String filepath) {         
	    int degree = 0;     
	    ExifInterface exif = null;          
	    
        try {
	        exif = new ExifInterface(filepath);
	    } catch (IOException ex) {
	        Log.e(TAG, "cannot read exif", ex);
	    }
        
        if (exif != null) {
		    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		    
		    if (orientation != -1) {
		        // We only recognize a subset of orientation tag values.
		        switch (orientation) {
		            case ExifInterface.ORIENTATION_ROTATE_90:
		            	degree = 90;
		            	break;

		            case ExifInterface.ORIENTATION_ROTATE_180:
		            	degree = 180;
		            	break;
		                
		            case ExifInterface.ORIENTATION_ROTATE_270:
		                degree = 270;
		                break;
		        }
		    }
        }
	    
	    return degree;
	}
	
}
