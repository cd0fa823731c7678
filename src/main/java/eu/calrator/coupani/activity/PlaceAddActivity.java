/*
 * Collects a new place from the user, checks it and uploads it together with an optional photo.
 * onCreate builds the form, fills the type spinner and the configured parameter views, and takes a
 * start point from the intent, or else from the device location with a background fine fix. The
 * shared coordinates field is set by the intent, the location task, the map chooser or restored
 * state; each new value requests a new map preview. Submitting runs validation, then a confirm
 * dialog, then send, which copies the form into a PlaceStructure and posts it through
 * ServerClient. State survives recreation by saving that same structure in the bundle.
 */
package eu.calrator.coupani.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.fragment.PlaceMapFragment;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.BitmapDecoder;
import eu.calrator.coupani.tool.BitmapProcessor;
import eu.calrator.coupani.tool.CoordinateConvertor;
import eu.calrator.coupani.tool.GetImageHelper;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.coupani.view.AddPlaceParamView;
import eu.calrator.coupani.view.BooleanAddPlaceParamView;
import eu.calrator.coupani.view.MultichoiseAddPlaceParamView;
import eu.calrator.vozejkmap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAddActivity extends BaseActivity {	

	/**
	 * Format used to append a hint from the application config to a field's built-in hint, e.g. "
	 * (text)".
	 */
	private static final String HINT_FROM_JSON_FORMAT = " (%s)";

	/**
	 * Dialog id handled in onCreateDialog; it only needs to differ from the other ids passed to
	 * showDialog here.
	 */
	private static final int CONFIRM_SEND_DIALOG = 388734388;

	/**
	 * AQuery bound to this activity; used to load the remote map preview and to set the decoded
	 * photo.
	 */
	AQuery aq;
	
	PlaceDetailActivity.MyImageView photoAsyncImageView;
	
	EditText nameEdit;	
	EditText descriptionEdit;
	EditText emailEdit;
	EditText nickEdit;
	Spinner typeSpinner;
	RatingBar ratingBar;
	PlaceDetailActivity.MyImageView locationAsyncImageView;
	ImageView locationIconView;
	EditText photoDescriptionEdit;
	Button locationButton;
	LinearLayout paramContainer;
	/**
	 * Parameter views in container order, rebuilt by showParams; loadToPlace and loadFromPlace
	 * walk this list, so it must be filled before either runs.
	 */
	List<AddPlaceParamView> paramViews;
	
	/**
	 * Location of the new place; null until some source supplies it, and validation refuses to
	 * send while it is null.
	 */
	private PointF coordinates;
	
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
	        .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	                "\\@" +
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	                "(" +
	                "\\." +
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	                ")" +
	                "+");
	

	/**
	 * Extra keys written by openActivity and read by loadCoordinates.
	 */
	public static final String INTENT_COORDINATE_X = "coordinate_x";
	public static final String INTENT_COORDINATE_Y = "coordinate_y";

	/**
	 * Request code that lets onActivityResult tell the chooser result apart from results meant for
	 * the image helper.
	 */
	private static final int CHOOSE_LOCATION_REQUEST = 4445;

	/**
	 * Bundle key under which onSaveInstanceState stores the form as a PlaceStructure and onCreate
	 * reads it back.
	 */
	public static final String PLACE_BUNDLE_KEY = "place";

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, false, false, false);
        aq = new AQuery(this);
        
        setLeaveWarningDialogEnabled(true);
        
        // Created with the saved state so that a photo picked before recreation can be found again
        // through getUri at the end of onCreate.
        getImageHelper = new MyGetImageHelper(this, savedInstanceState);
		
		Config conf = MyApplication.getInstance().getConfig();
        
		setContentView(R.layout.place_add_activity);
		
		pageView("/add-place");
		
		setTitle(R.string.add_activity_title);

		nameEdit = (EditText)findViewById(R.id.nameEdit);
		descriptionEdit = (EditText)findViewById(R.id.descEdit);
		emailEdit = (EditText)findViewById(R.id.emailEdit);
		// The email and nickname start from the values that saveEmail stored on the last send.
		emailEdit.setText(conf.getUserEmail());
		nickEdit = (EditText)findViewById(R.id.nickEdit);
		nickEdit.setText(conf.getUserNickname());
		locationAsyncImageView = (PlaceDetailActivity.MyImageView)findViewById(R.id.map_image);
		photoAsyncImageView = (PlaceDetailActivity.MyImageView)findViewById(R.id.image);
		photoDescriptionEdit = (EditText) findViewById(R.id.image_description_edit);
		locationIconView = (ImageView)findViewById(R.id.mapIcon);
		locationButton = (Button)findViewById(R.id.locationButton);
		ratingBar = (RatingBar)findViewById(R.id.ratingEdit);
		paramContainer = (LinearLayout)findViewById(R.id.params_container);
		
		typeSpinner = (Spinner)findViewById(R.id.typeEdit);
		
		// Must run before any restore, because loadFromPlace writes into the parameter views that
		// this call collects.
		showParams();
		
		List<PlaceTypeStructure> typeList = DAOFactory.getInstance().getPlaceDAO().readPlaceTypeList();
		ArrayAdapter<PlaceTypeStructure> typeListAdapter =
        	new ArrayAdapter<PlaceTypeStructure>(this, android.R.layout.simple_spinner_item,
        			typeList);
		typeListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeListAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				onPlaceTypeSelected(getSelectedType());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
		// Called once directly so the marker icon matches the spinner's initial selection before
		// the user picks anything.
		onPlaceTypeSelected(getSelectedType());
		

		Button submitButton = (Button)findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendClicked();
			}
		});
		
		View.OnClickListener locationClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseLocationClicked();
			}
		};
		locationAsyncImageView.setOnClickListener(locationClickListener);
		locationButton.setOnClickListener(locationClickListener);
	
		
		Button clearRatingButton = (Button)findViewById(R.id.ratingEditClear);
		clearRatingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ratingBar.setRating(0);
			}
		});
		
		// Runs before the restore below, so coordinates from a saved state overwrite the ones from
		// the intent or device location.
		loadCoordinates();
		
		if (savedInstanceState != null) {
			PlaceStructure place = 
					(PlaceStructure)savedInstanceState.get(PLACE_BUNDLE_KEY);
			loadFromPlace(place);
		}
		
		View v = findViewById(R.id.image_frame);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(CHOOSE_IMAGE_SOURCE_DIALOG);
			}
		});
		
		Button cameraButton = (Button) findViewById(R.id.image_from_camera_button);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getImageHelper.getImageFromCamera();
			}
		});
		Button galleryButton = (Button) findViewById(R.id.image_from_gallery_button);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getImageHelper.getImageFromGallery();
			}
		});
		
		Uri watterPhotoUri = getImageHelper.getUri();
		if (watterPhotoUri != null) {
			// Shows the photo again after recreation when the helper still holds one.
			showPhoto(watterPhotoUri);
		}
    }
    
    /**
     * Adds one view per configured parameter only while the container is empty, so calling it
     * again does not duplicate rows. Boolean parameters get a boolean view and multichoice
     * parameters a multichoice view; other kinds are skipped. The list is then rebuilt from the
     * container's children, and each child is cast to AddPlaceParamView.
     */
    private void showParams() {
		if (paramContainer.getChildCount() < 1) {
			List<ApplicationConfig.PlaceParam> params = 
					MyApplication.getInstance().getAppConfig().global.poiParam;
			for (ApplicationConfig.PlaceParam param : params) {
				if (param instanceof ApplicationConfig.PlaceParam.BooleanPlaceParam) {
					ApplicationConfig.PlaceParam.BooleanPlaceParam boolParam = (ApplicationConfig.PlaceParam.BooleanPlaceParam)param;
					BooleanAddPlaceParamView paramView = new BooleanAddPlaceParamView(
							boolParam, this);
					paramContainer.addView(paramView);
				} else if (param instanceof ApplicationConfig.PlaceParam.MultichoisePlaceParam){
					ApplicationConfig.PlaceParam.MultichoisePlaceParam multiParam = (ApplicationConfig.PlaceParam.MultichoisePlaceParam)param;
					MultichoiseAddPlaceParamView paramView = new MultichoiseAddPlaceParamView(
							multiParam, this);
					paramContainer.addView(paramView);
				}
			}
		}
		
		paramViews = new ArrayList<AddPlaceParamView>(paramContainer.getChildCount());
		for (int i=0; i<paramContainer.getChildCount(); i++) {
			AddPlaceParamView view = (AddPlaceParamView)paramContainer.getChildAt(i);
			paramViews.add(view);
			
		}
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Saves the whole form through the same path as sending, including the parameter values.
        PlaceStructure place = loadToPlace();
    	outState.putParcelable(PLACE_BUNDLE_KEY, place);
    	getImageHelper.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops the background fine location request when the activity leaves the foreground.
    	killFineLocationLoader();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismisses a progress dialog that is still showing, so its window does not outlive the
    	// activity.
    	if (dialog != null) {
    		dialog.dismiss();
    	}
    	// Frees the photo bitmap that showPhoto placed in the view.
    	recycleBitmap(photoAsyncImageView);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog;
    	switch(id) {
    	case CONFIRM_SEND_DIALOG:
    		dialog = new AlertDialog.Builder(this)
    			.setMessage(R.string.global_send_dialog)
    			.setPositiveButton(R.string.global_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send();
					}
				})
    			.setNegativeButton(R.string.global_cancel, null)
    			.create();
    		break;
        // Offers camera at index 0 and gallery at any other index; the same helper calls are wired
        // to the two buttons.
        case CHOOSE_IMAGE_SOURCE_DIALOG:
        	final String [] items = new String [] {
        			getString(R.string.place_detail_take_photo),
        			getString(R.string.place_detail_from_galery)
        	};
        	ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.select_dialog_item, items);
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.place_detail_select_image));
        	builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	    	if (item == 0) {
        	    		getImageHelper.getImageFromCamera();
        	    	} else {
        	    		getImageHelper.getImageFromGallery();
        	    	}
        	        dialog.cancel();
        	    }
        	});
        	AlertDialog alert = builder.create();
        	dialog = alert;
        	break;
        default:
        	dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    /**
     * The view's drawable is cast to BitmapDrawable; its bitmap is recycled and then the view is
     * cleared so it no longer draws the recycled bitmap.
     */
    private void recycleBitmap(ImageView imageView) {
    	BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
    	if (drawable != null) {
    		drawable.getBitmap().recycle();
    	}
    	imageView.setImageBitmap(null);
    }
    
    
    private void killFineLocationLoader() {
    	if (fineLocationLoader != null) {
    		fineLocationLoader.cancel(true);
    	}
    }
    
    /**
     * Loads the map marker icon for the type id and sets a transparent background behind it.
     */
    private void onPlaceTypeSelected(PlaceTypeStructure type) {    	
    	Drawable icon = DAOFactory.getInstance().getFileDAO().readPlaceMapIcon(type.id);
    	locationIconView.setBackgroundColor(Color.TRANSPARENT);
    	locationIconView.setImageDrawable(icon);
    }
    
    /**
     * Stops the fine location task so it cannot move the point while the chooser is open. The
     * chooser is started centred on the current coordinates when there are any, and gets the
     * selected type id.
     */
    private void chooseLocationClicked() {
    	killFineLocationLoader();
		Intent intent = new Intent(this, ChooseLocationActivity.class);
		intent.putExtra(PlaceMapFragment.INTENT_CHOOSE_LOCATION_MODE, true);
		intent.putExtra(PlaceMapFragment.INTENT_CHOOSE_LOCATION_TYPE_ID, getSelectedType().id);
		if (coordinates != null) {
			intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_X, coordinates.x);
			intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, coordinates.y);
		}
		startActivityForResult(intent, CHOOSE_LOCATION_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == CHOOSE_LOCATION_REQUEST && resultCode == RESULT_OK) {
    		// After a recreation a new fine location task may run; the chosen point replaces it.
    		killFineLocationLoader();
			// A missing extra falls back to -1 for either axis.
			float coordinateX = data.getFloatExtra(PlaceMapFragment.INTENT_CENTER_TO_X, -1);
			float coordinateY = data.getFloatExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, -1);
			setCoordinates(new PointF(coordinateX, coordinateY));
    	}
    	// Every result is also passed to the image helper, which handles the camera and gallery
    	// requests itself.
    	getImageHelper.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * The running fine location task, or null if none was started; cancelled by
	 * killFineLocationLoader.
	 */
	private FineLocationLoader fineLocationLoader;
    
    private void loadCoordinates() {
		Intent intent = getIntent();
		float coordinateX = intent.getFloatExtra(INTENT_COORDINATE_X, Float.MIN_VALUE);
		float coordinateY = intent.getFloatExtra(INTENT_COORDINATE_Y, Float.MIN_VALUE);
		// Float.MIN_VALUE is the smallest positive float, so a missing extra, zero or a negative
		// value all fail this test and the device location is used instead.
		if (coordinateX > Float.MIN_VALUE && coordinateY > Float.MIN_VALUE) {
			setCoordinates(new PointF(coordinateX, coordinateY));
		} else {
			Location myLocation = LocationHelper.getCoarseLocation();
	    	if (myLocation != null) {
	    		setCoordinates(CoordinateConvertor.locationToPointF(myLocation));
	    	}
	    	// coarse fix missing or not precise enough, ask for a fine one in the background
	    	if (myLocation == null || myLocation.getAccuracy() > 10) {
		    	fineLocationLoader = new FineLocationLoader();
				fineLocationLoader.execute();
	    	}
		}
    }
    
    /**
     * Stores the point and refreshes the map preview. A null point is stored but leaves the
     * preview unchanged.
     */
    private void setCoordinates(PointF newCoordinates) {
    	coordinates = newCoordinates;
    	if (coordinates != null) {
    		// A view with no measured size yet has its request deferred to the size-change
    		// listener, so the map is loaded only after layout.
    		if (locationAsyncImageView.getMeasuredWidth() == 0 &&
    				locationAsyncImageView.getMeasuredHeight() == 0) {
    			locationAsyncImageView.setOnSizeChangedListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			    		setLocationAsyncImageViewUrl();						
					}
				});
    		} else {
	    		setLocationAsyncImageViewUrl();
    		}
        }
    }
    
    /**
     * Looks up the fine device location off the main thread and applies it on the main thread when
     * it arrives. A null result leaves the coordinates unchanged. It is cancelled when a chosen or
     * restored point must win.
     */
    private class FineLocationLoader extends AsyncTask<Void, Void, Void> {
    	Location myLocation;
		@Override
		protected Void doInBackground(Void... params) {
			myLocation = 
		    		LocationHelper.getFineLocation();
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		if (myLocation != null) {
	    		setCoordinates(CoordinateConvertor.locationToPointF(myLocation));
    		}
    	}
    }
    
    /**
     * Hides the marker until the map image arrives. When a bitmap is returned the marker is shown
     * again and its icon is reloaded for the selected type; on failure it stays hidden.
     */
    private void setLocationAsyncImageViewUrl() {
    	locationIconView.setVisibility(View.INVISIBLE);
    	String mapUrl = PlaceDetailActivity.createOrtoFotoMapUri(locationAsyncImageView, coordinates);
		aq.id(locationAsyncImageView)
	    	.image(mapUrl, false, false, 0, 0, new BitmapAjaxCallback() {
	    		@Override
	    		protected void callback(String url, ImageView iv, Bitmap bm,
	    				AjaxStatus status) {
	    			super.callback(url, iv, bm, status);
	    			if (bm != null) {
		    			locationIconView.setVisibility(View.VISIBLE);
		    			onPlaceTypeSelected(getSelectedType());
	    			}
	    		}
	    	});
    }
    
    
    /**
     * The confirm dialog, and so send, is reached only when every check passes.
     */
    private void sendClicked() {
    	if (validation()) {
    		showDialog(CONFIRM_SEND_DIALOG);
    	}
    }
    
    /**
     * Checks the fields in a fixed order and reports only the first problem: name, description,
     * email, nickname, then coordinates. Name, description and nickname need at least 3
     * characters, e.g. a name "ab" gets the minimum length error and focus. Email must match
     * EMAIL_ADDRESS_PATTERN. Returns true only when all checks pass.
     */
    private boolean validation() {    	
    	boolean isValid = false;
    	if (nameEdit.getText().length() < 1) {
    		printFieldRequiredError(nameEdit, R.string.add_activity_name_label);
    	} else if (nameEdit.getText().length() < 3) {
    		printMinLenghtError(nameEdit, R.string.add_activity_name_label);
    	} else if (descriptionEdit.getText().length() < 1) {
    		printFieldRequiredError(descriptionEdit, R.string.add_activity_desc_label);
    	} else if (descriptionEdit.getText().length() < 3) {
    		printMinLenghtError(descriptionEdit, R.string.add_activity_desc_label);
    	} else {
    		String emailStr = emailEdit.getText().toString();
	    	if (emailStr.length() < 1) {
	    		printFieldRequiredError(emailEdit, R.string.add_activity_email_label);
	    	} else if (!validateEmail(emailStr)) {
	    		emailEdit.requestFocus();
	    		Toast.makeText(this, getText(R.string.add_activity_invalid_email_error),
	    				Toast.LENGTH_LONG).show();
	    	} else if (TextUtils.isEmpty(nickEdit.getText())) {
	    		printFieldRequiredError(nickEdit, R.string.add_activity_nick_label);
			} else if (nickEdit.getText().length() < 3) {
	    		printMinLenghtError(nickEdit, R.string.add_activity_nick_label);
	    	} else {
	    		if (coordinates == null) {
	    			Toast.makeText(this, getText(R.string.add_activity_no_coordinates_error), 
	    					Toast.LENGTH_LONG).show();
	    		} else {
	    			isValid = true;
	    		}
	    	}
    	}
    	return isValid;
    }
    
    /**
     * Moves focus to the field and shows the required-field message with the field's label.
     */
    private void printFieldRequiredError(View view, int labelResId) {
    	view.requestFocus();
		Toast.makeText(this, getString(R.string.add_activity_field_required_error,
				getString(labelResId)),
				Toast.LENGTH_LONG).show();
    }
    
    /**
     * Same as printFieldRequiredError but with the minimum length message.
     */
    private void printMinLenghtError(View view, int labelResId) {
    	view.requestFocus();
		Toast.makeText(this, getString(R.string.add_activity_min_lenght_error,
				getString(labelResId)),
				Toast.LENGTH_LONG).show();
    }
    
    /**
     * Progress dialog shown during upload; dismissed by the upload callback or in onDestroy.
     */
    ProgressDialog dialog;
    
    private void initProgressDialog() {
    	dialog = new ProgressDialog(this);
    	dialog.setTitle(getString(R.string.sending));
    	dialog.setMessage(getString(R.string.please_wait));
    	dialog.show();
    }
    
    /**
     * Stores the email and nickname for the next visit, shows the progress dialog, then uploads
     * the form, the helper's image file and the photo description. The callback dismisses the
     * dialog before anything else, and the activity finishes only on success.
     */
    private void send() {
    	saveEmail();
		initProgressDialog();
		String email = emailEdit.getText().toString();
    	String nick = nickEdit.getText().toString();
    	File image = getImageHelper.getFile();
    	String imageDesc = photoDescriptionEdit.getText().toString();
    	PlaceStructure place = loadToPlace();
		ServerClient.addNewPlace(place, 
				email, nick,
				image,
				imageDesc,
				getApplicationContext(), new AjaxCallback<JSONObject>() {
					
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					PlaceAddActivity.this.dialog.dismiss();
					if (json != null) {
						// a response without "error" is a success only if it carries "ok"
						try {
							// Any "error" key counts as a failure, whatever its value.
							json.get("error");
							Toast.makeText(PlaceAddActivity.this, PlaceAddActivity.this.getString(R.string.add_activity_send_error),
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							try {
								json.get("ok");
								Toast.makeText(PlaceAddActivity.this, PlaceAddActivity.this.getText(R.string.add_activity_send_success),
										Toast.LENGTH_LONG).show();
								PlaceAddActivity.this.finish();
							} catch (JSONException e2) {
								if (Config.DEBUG) {
									e2.printStackTrace();
								}
								Toast.makeText(PlaceAddActivity.this, PlaceAddActivity.this.getString(R.string.add_activity_send_error),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// A null body, for example after a network failure, is reported with the
						// same error message.
						Toast.makeText(PlaceAddActivity.this, PlaceAddActivity.this.getString(R.string.add_activity_send_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
    }
    
    /**
     * Builds the structure used both for upload and for saved state. The rating is cast to int, so
     * 3.5 stars becomes 3 and a cleared bar gives 0. Each parameter view writes its own value into
     * the place.
     */
    private PlaceStructure loadToPlace() {
    	PlaceStructure place = new PlaceStructure();
    	place.name = nameEdit.getText().toString();
    	place.description = descriptionEdit.getText().toString();
    	place.type_id = getSelectedType().id;
    	place.coordinate = coordinates;
    	place.rating = (int)ratingBar.getRating();
    	
    	for (AddPlaceParamView view : paramViews) {
    		view.saveValue(place);
    	}
    	
    	return place;
    }
    
    /**
     * Reverses loadToPlace; the parameter views read their values back from the place.
     */
    private void loadFromPlace(PlaceStructure place) {
    	nameEdit.setText(place.name);
    	descriptionEdit.setText(place.description);
    	setSelectedTypeId(place.type_id);
    	// Restored coordinates stay: the fine fix started by loadCoordinates must not replace them.
    	if (place.coordinate != null) {
    		killFineLocationLoader();
    		setCoordinates(place.coordinate);
    	}
    	ratingBar.setRating(place.rating);
    	
    	for (AddPlaceParamView view : paramViews) {
    		view.loadValue(place);
    	}
    }
    
    /**
     * Maps an id to a spinner position on the assumption that type ids start at 1 in list order,
     * e.g. id 3 selects position 2.
     */
    private void setSelectedTypeId(int type) {
    	typeSpinner.setSelection(type - 1);
    }
    
    /**
     * Returns the adapter item at the current spinner position.
     */
    private PlaceTypeStructure getSelectedType() {
    	PlaceTypeStructure type = (PlaceTypeStructure)typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition());
    	return type;
    }
    
    /**
     * Called at the start of send, so the values are stored whether or not the upload succeeds.
     */
    private void saveEmail() {
    	Config conf = MyApplication.getInstance().getConfig();
		conf.setUserEmail(emailEdit.getText().toString());
		conf.setUserNickName(nickEdit.getText().toString());
    }
    
    private boolean validateEmail(String email) {
    	return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
    
    /**
     * Opens the form at a point; coordinates must not be null. loadCoordinates uses these values
     * only if both are above Float.MIN_VALUE.
     */
    public static void openActivity(Context context,
    		PointF coordinates) {
		Intent addPlaceIntent = new Intent(context, PlaceAddActivity.class);
		addPlaceIntent.putExtra(PlaceAddActivity.INTENT_COORDINATE_X, coordinates.x);
		addPlaceIntent.putExtra(PlaceAddActivity.INTENT_COORDINATE_Y, coordinates.y);
		context.startActivity(addPlaceIntent);
	}
    
    private static final int CHOOSE_IMAGE_SOURCE_DIALOG = 490320204;
    GetImageHelper getImageHelper;
    
    /**
     * Frees the previous bitmap, decodes the image with bounds 600 by 400, then rotates it by the
     * EXIF orientation read from the file's real path so it shows upright.
     */
    private void showPhoto(Uri uri) {
    	recycleBitmap(photoAsyncImageView);
    	
    	Bitmap bitmap = BitmapDecoder.decodeFile(uri, this, 600, 400);
    	
    	File file = GetImageHelper.getRealPathFromURI(this, uri);
    	int rotation = GetImageHelper.getExifOrientation(file.getAbsolutePath());
    	bitmap = BitmapProcessor.rotate(bitmap, 
    			rotation);
    	
    	aq.id(photoAsyncImageView)
    		.image(bitmap);
    }
    
    @Override
    protected void applyApplicationConfig(ApplicationConfig conf) {
    	StyleManager.background(findViewById(R.id.main_layout));
    	
    	StyleManager.header(
    			(TextView) findViewById(R.id.basic_info_header));
    	StyleManager.header(
    			(TextView) findViewById(R.id.location_header));
    	StyleManager.header(
    			(TextView) findViewById(R.id.watterQualityHeader));
    	StyleManager.header(
    			(TextView) findViewById(R.id.otherInfoHeader));
    	StyleManager.header(
    			(TextView) findViewById(R.id.fotoHeader));
    	StyleManager.header(
    			(TextView) findViewById(R.id.typeHeader));
    	
    	StyleManager.button(
    			(Button) findViewById(R.id.image_from_gallery_button));
    	StyleManager.button(
    			(Button) findViewById(R.id.image_from_camera_button));
    	StyleManager.button(
    			(Button) findViewById(R.id.locationButton));

    	EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
    	StyleManager.editText(nameEdit);
    	EditText descEdit = (EditText) findViewById(R.id.descEdit);
    	StyleManager.editText(descEdit);
    	StyleManager.editText(
    			(EditText) findViewById(R.id.nickEdit));
    	
    	StyleManager.editText(
    			(EditText) findViewById(R.id.emailEdit));
    	StyleManager.editText(
    			(EditText) findViewById(R.id.image_description_edit));
    	
    	StyleManager.buttonSubmit(
    			(Button) findViewById(R.id.submitButton));
    	StyleManager.spinner(
    			(Spinner) findViewById(R.id.typeEdit));
    	
    	ApplicationConfig.MultilangualString nameHint = conf.global.newPlaceHints.name;
    	// A missing or empty config hint leaves the built-in hint unchanged.
    	if (nameHint != null && !TextUtils.isEmpty(nameHint.getString())) {
    		nameEdit.setHint(nameEdit.getHint() + String.format(HINT_FROM_JSON_FORMAT, nameHint.getString()));
    	}
    	ApplicationConfig.MultilangualString descHint = conf.global.newPlaceHints.description;
    	if (descHint != null && !TextUtils.isEmpty(descHint.getString())) {
    		descEdit.setHint(descEdit.getHint() + String.format(HINT_FROM_JSON_FORMAT, descHint.getString()));
    	}
    }

	/**
	 * Sends each photo result from the base image helper to showPhoto.
	 */
	public class MyGetImageHelper extends GetImageHelper {
		public MyGetImageHelper(Activity activity, Bundle savedInstanceState) {
			super(activity, savedInstanceState);
		}

		@Override
		protected void onPhotoResult(Uri uri) {
			showPhoto(uri);
		}
	}
	
}
