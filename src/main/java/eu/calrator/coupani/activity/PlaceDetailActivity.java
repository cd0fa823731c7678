/*
 * Shows the detail screen for one place, with its name, type icon, rating, description,
 * coordinates, distance, parameters, photo strip and comment list, and lets the user share,
 * navigate, comment, report errors and upload photos. The place comes from saved state, from a
 * view or search URL, or from a parcelable extra. The whole screen is a ListView: fixed layouts
 * are added as headers and the adapter supplies the comment rows. A DownloadPlaceDetails task
 * reloads the place in the background and drives the loading, success and error views through
 * switchStatusViews. setContent then refills every view from the shared place field, and each
 * successful comment or image result starts another reload.
 */
package eu.calrator.coupani.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.aquery.AQueryFactory;
import eu.calrator.coupani.aquery.MyAQuery;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.sqlite.SQLiteFileDAO;
import eu.calrator.coupani.dao.sqlite.SQLitePlaceDAO;
import eu.calrator.coupani.fragment.PlaceMapFragment;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.Comment;
import eu.calrator.coupani.structure.PlaceImage;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.DateUtils;
import eu.calrator.coupani.tool.GetImageHelper;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.coupani.view.BooleanPlaceParamView;
import eu.calrator.coupani.view.HorizontalListView;
import eu.calrator.coupani.view.MultichoisePlaceParamView;
import eu.calrator.coupani.view.PlaceParamView;
import eu.calrator.vozejkmap.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The place field is the single model read by every handler and adapter, and it is replaced only
 * in onCreate and when a reload succeeds.
 */
public class PlaceDetailActivity extends BaseActivity {

	private static final String TAG = "PlaceDetailActivity";

	/**
	 * Status codes for switchStatusViews: loading shows the loading views, error shows the error
	 * views with their retry buttons, and success allows the empty-photo map and the no-comments
	 * message.
	 */
	private static final int LOADING_STATUS = 1;
	private static final int SUCCESS_STATUS = 2;
	private static final int ERROR_STATUS = 3;

	/**
	 * Both keys are the same string, one for the launching intent extra and one for the
	 * saved-state bundle.
	 */
	public static final String INTENT_PLACE = "place";
	public static final String BUNDLE_PLACE = "place";
	/**
	 * Request codes matched in onActivityResult; a successful result for either one reloads the
	 * place from the DAO.
	 */
	private static final int ADD_IMAGE_ACTIVITY = 3;
	private static final int ADD_COMMENT_ACTIVITY = 4;

	PlaceStructure place;
	MyAQuery aq;
	AlertDialog imagePickerDialog;
	ImageView mImageView;
	MyGetImageHelper getImageHelper;
	ViewHolderContent contentHolder;
	CommentsAdapter commentAdapter;
	MyHorizontalBaseAdapter galleryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, false, false, false);

		aq = AQueryFactory.newInstance(this);
		// Created before any content so it can restore its own state from the bundle and is ready
		// when results arrive in onActivityResult.
		getImageHelper = new MyGetImageHelper(this, savedInstanceState);
		// set the view
		setContentView(R.layout.place_detail_list);
		setTitle(R.string.place_detail_activity_title);

		// Decides whether the screen shows success straight away or starts a DownloadPlaceDetails
		// task to fetch comments and gallery.
		boolean commentsAndGalleryAlreadyLoaded = false;

		// After a restart, the parcelled place saved in onSaveInstanceState is treated as
		// complete, so no reload is started.
		if (savedInstanceState != null) {
			place = savedInstanceState.getParcelable(BUNDLE_PLACE);
			commentsAndGalleryAlreadyLoaded = true;
		}

		if (place == null) {
			Intent intent = getIntent();
			String action = intent.getAction();

			// Deep-link style launches: the place id is parsed out of the intent's data URL and
			// read synchronously.
			if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_SEARCH)
					|| action.equals(Intent.ACTION_WEB_SEARCH))) {
				place = loadPlaceForUrl(intent);
				if (place != null) {
					// comments and gallery is already loaded
					commentsAndGalleryAlreadyLoaded = true;
				} else {
					// When lookup fails, loadPlaceForUrl has already shown a toast and called
					// finish() on number or IO errors or an unknown place, and place stays null.
					commentsAndGalleryAlreadyLoaded = false;
				}
			} else {
				// A place passed as an extra is shown at once, but its comments and gallery are
				// then fetched by loadPlaceDetails below.
				place = getIntent().getParcelableExtra(INTENT_PLACE);
			}
		}

		// With no place, for example after a failed URL lookup, all view setup is skipped and only
		// the bare layout remains.
		if (place != null) {
			try {
				// Example: a place named "Old Mill" with id 42 is reported as
				// "/place-detail/Old+Mill-42", because URLEncoder turns the space into '+'.
				pageView("/place-detail/" + URLEncoder.encode(place.name, "utf-8") + "-" + place.id);
			} catch (UnsupportedEncodingException ignored) {
				// silent
			}

			ListView listView = (ListView) findViewById(R.id.list);

			// Headers must be added before setAdapter, since older ListView versions reject
			// addHeaderView afterwards; the call order here is their top-to-bottom order above the
			// comment rows.
			addHeaderView(listView, R.layout.place_detail_header);
			addHeaderView(listView, R.layout.place_detail_photo);
			addHeaderView(listView, R.layout.place_detail_gps_and_distance);
			addHeaderView(listView, R.layout.place_detail_map_buttons);
			addHeaderView(listView, R.layout.place_detail_description);
			addHeaderView(listView, R.layout.place_detail_params);
			addHeaderView(listView, R.layout.place_detail);
			addHeaderView(listView, R.layout.place_detail_empty_comments);

			// Both adapters must exist before setContent, which pushes the place's comments and
			// gallery into them.
			commentAdapter = new CommentsAdapter();
			listView.setAdapter(commentAdapter);

			// Builds the dialog that the upload button opens, so it must run before the user can
			// tap that button.
			initImagePicker();

			galleryAdapter = new MyHorizontalBaseAdapter();
			contentHolder = new ViewHolderContent();
			// Looks up the header views under main_layout, which works only because the headers
			// were added to the list above.
			initContent(contentHolder, findViewById(R.id.main_layout));
			setContent(contentHolder);

			// switchStatusViews reads contentHolder, so it can only run after initContent has
			// filled it.
			if (commentsAndGalleryAlreadyLoaded) {
				switchStatusViews(SUCCESS_STATUS);
			} else {
				loadPlaceDetails();
			}
			// Applies the shared style to frames, headers, dividers, buttons and text views found
			// in the inflated headers.
			View v;

			v = findViewById(R.id.image_frame);
			StyleManager.imageFrame(v);

			v = findViewById(R.id.icon_outer);
			StyleManager.imageFrame(v);

			v = findViewById(R.id.descriptionHeader);
			StyleManager.header((TextView) v);

			v = findViewById(R.id.comments_header);
			StyleManager.header((TextView) v);

			v = findViewById(R.id.description_bottom_horizontal_line);
			StyleManager.divider(v);
			
			v = findViewById(R.id.description_bottom_horizontal_line2);
			StyleManager.divider(v);

			v = findViewById(R.id.divider_above_comments);
			StyleManager.divider(v);

			v = findViewById(R.id.show_on_map_button);
			StyleManager.button((Button) v);

			v = findViewById(R.id.navigate_to_place_button);
			StyleManager.button((Button) v);

			v = findViewById(R.id.upload_image_button);
			StyleManager.button((Button) v);

			v = findViewById(R.id.add_comment_btn);
			StyleManager.button((Button) v);

			v = findViewById(R.id.images_error_retry_button);
			StyleManager.button((Button) v);

			v = findViewById(R.id.add_donate_btn);
			StyleManager.button((Button) v);

			v = findViewById(R.id.comments_error_retry_button);
			StyleManager.button((Button) v);

			v = findViewById(R.id.description);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.comments_empty_msg);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.comments_error_msg);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.comments_loading_msg);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.distance);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.gps);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.name);
			StyleManager.listItemTitle((TextView) v);

			v = findViewById(R.id.type_name);
			StyleManager.listItemSubTitle((TextView) v);

			v = findViewById(R.id.report_error_in_data);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.image_loading_msg);
			StyleManager.text((TextView) v);

			v = findViewById(R.id.image_error_msg);
			StyleManager.text((TextView) v);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Adds a share item with a fixed id whose intent is built once here from the place held at
		// that moment.
		ShareActionProvider shareProvider = new ShareActionProvider(this);

		MenuItem item = menu.add(0, 4002, 0, R.string.global_share_menu_item);
		item.setActionProvider(shareProvider);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		String subject = place.name;
		String text = place.description;
		String placeLink = place.getUrl().toExternalForm();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Example: description "Ramp at entrance" gives the text "Ramp at entrance", a newline,
		// the place link and a final newline; String.valueOf makes a null description appear as
		// "null".
		intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(String.valueOf(text)).append("\n").append(placeLink)
				.append("\n").toString());

		shareProvider.setShareIntent(intent);

		return true;
	}

	/**
	 * Inflates one header layout with no parent, styles its background and appends it below the
	 * headers already added.
	 */
	private void addHeaderView(ListView listView, int layoutId) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(layoutId, null);
		StyleManager.background(v);
		listView.addHeaderView(v);
	}

	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
	}

	@SuppressWarnings("unchecked")
	private void loadPlaceDetails() {
		// Each call starts a separate task; if several overlap, each one applies its own result
		// when it finishes.
		new DownloadPlaceDetails(place.id).execute();
	}

	/**
	 * Caches the header views in the holder so setContent and switchStatusViews can reach them
	 * without searching again; the icon's background is removed.
	 */
	private void initContent(ViewHolderContent holder, View v) {
		holder.iconLayout = (ImageView) v.findViewById(R.id.icon);
		holder.iconLayout.setBackgroundDrawable(null);
		holder.nameView = (TextView) v.findViewById(R.id.name);
		holder.typeNameView = (TextView) v.findViewById(R.id.type_name);

		holder.ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);
		holder.description = (TextView) v.findViewById(R.id.description);
		holder.gpsView = (TextView) v.findViewById(R.id.gps);
		holder.distanceView = (TextView) v.findViewById(R.id.distance);
		holder.showOnMapButton = (Button) v.findViewById(R.id.show_on_map_button);
		holder.navigateToPlaceButton = (Button) v.findViewById(R.id.navigate_to_place_button);
		holder.addComment = (Button) v.findViewById(R.id.add_comment_btn);
		holder.addFeedback = (TextView) v.findViewById(R.id.report_error_in_data);
		holder.uploadImageBtn = (Button) v.findViewById(R.id.upload_image_button);
		holder.horizontalImageListView = (HorizontalListView) v.findViewById(R.id.image_horizontal_list_view);
		holder.imageEmpty = (MyImageView) v.findViewById(R.id.image_empty);
		holder.imageError = v.findViewById(R.id.image_error);
		holder.imageLoading = v.findViewById(R.id.image_loading);
		holder.commentsEmpty = v.findViewById(R.id.comments_empty);
		holder.commentsError = v.findViewById(R.id.comments_error);
		holder.commentsLoading = v.findViewById(R.id.comments_loading);
		holder.parameterContainer = (LinearLayout) v.findViewById(R.id.params_container);
	}

	/**
	 * Fills every header view from the place field. The type name and icon are read from the DAOs
	 * on the calling thread. It runs in onCreate and again after each successful reload, so each
	 * listener is simply replaced.
	 */
	private void setContent(ViewHolderContent holder) {
		// Get application object
		MyApplication application = MyApplication.getInstance();
		// Database single point access object
		SQLitePlaceDAO placeDao = DAOFactory.getInstance().getPlaceDAO();
		SQLiteFileDAO fileDao = DAOFactory.getInstance().getFileDAO();

		// Fill the views
		holder.nameView.setText(place.name);
		aq.id(holder.iconLayout).image(fileDao.readPlaceIcon(place.type_id));
		holder.typeNameView.setText(placeDao.readPlaceTypeById(place.type_id).name.getString());
		holder.ratingBar.setIsIndicator(true);
		holder.ratingBar.setMax(5);
		holder.ratingBar.setNumStars(5);
		holder.ratingBar.setRating(place.rating);

		holder.description.setText(place.description);
		// The coordinate's y is shown as north and x as east, so y=50.08 and x=14.42 give "GPS:
		// 50.08N, 14.42E".
		holder.gpsView.setText("GPS: " + place.coordinate.y + "N, " + place.coordinate.x + "E");
		holder.gpsView.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				TextView gpsTextView = (TextView) v;
				// Below API level 11 only the text ClipboardManager exists; from 11 on, the copy
				// goes through ClipData on the content ClipboardManager.
				if (Build.VERSION.SDK_INT < 11) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(gpsTextView.getText());
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("GPS", gpsTextView.getText());
					clipboard.setPrimaryClip(clip);
				}
				Toast.makeText(getApplicationContext(), R.string.place_detail_gps_coordinates_copied,
						Toast.LENGTH_LONG).show();
			}
		});

		String distance;
		// A coarse fix may be missing, for example before any location is known, and then the
		// distance is shown as "? km".
		PointF myCoordinates = LocationHelper.getCoarsePointF();
		if (myCoordinates != null) {
			distance = application.getDistanceFormater().format(myCoordinates, place.coordinate, true);
		} else {
			distance = "? km";
		}
		holder.distanceView.setText(getString(R.string.place_detail_activity_distance) + " " + distance);

		setContentButtons(holder);

		// Replace default on click listener
		holder.uploadImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePickerDialog.show();
			}
		});

		// setItems sorts place.comments in place before copying them, so the place's own list
		// order changes too.
		commentAdapter.setItems(place.comments);
		// The gallery must be non-null here, because the gallery adapter copies it with addAll and
		// has no null check.
		galleryAdapter.setItems(place.gallery);
		holder.horizontalImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
				// The clicked index is the position in place.gallery, which the fullscreen viewer
				// receives together with the whole list.
				openFullscreenImageActivity(index);
			}
		});
		holder.horizontalImageListView.setAdapter(galleryAdapter);

		// Fill parameters
		holder.parameterContainer.setClickable(false);
		// The parameter rows are rebuilt on every setContent, and clearing first keeps a reload
		// from adding them twice.
		holder.parameterContainer.removeAllViews();

		// Each configured parameter becomes a row: boolean ones get their name as a label,
		// multichoice ones are created without one, and any other kind is skipped. Every row reads
		// its own value from the place.
		for (ApplicationConfig.PlaceParam placeParam : MyApplication.getInstance().getAppConfig().global.poiParam) {
			PlaceParamView paramView = null;

			if (placeParam instanceof ApplicationConfig.PlaceParam.BooleanPlaceParam) {
				BooleanPlaceParamView boolParamView = new BooleanPlaceParamView(this);
				boolParamView.setParamName(placeParam.name.getString());
				paramView = boolParamView;
			} else if (placeParam instanceof ApplicationConfig.PlaceParam.MultichoisePlaceParam) {
				paramView = new MultichoisePlaceParamView(this);
			}
			if (paramView != null) {
				paramView.setParamIds(placeParam.ids);
				paramView.loadValue(place);
				holder.parameterContainer.addView((View) paramView);
			}

		}
	}

	protected void openFullscreenImageActivity(int index) {
		FullscreenImageActivity.open(this, place.gallery, index);
	}

	/**
	 * Wires the header buttons. Feedback is started without a result, while comment uses
	 * startActivityForResult so a posted comment triggers a reload. Both retry buttons share one
	 * listener that starts loadPlaceDetails.
	 */
	private void setContentButtons(ViewHolderContent holder) {
		OnClickListener addFeedbackOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlaceDetailActivity.this, PlaceAddCommentOrFeedbackActivity.class);
				intent.putExtra("IS_COMMENT", false);
				intent.putExtra("PLACE_ID", place.id);
				startActivity(intent);
			}
		};

		OnClickListener addCommentOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlaceDetailActivity.this, PlaceAddCommentOrFeedbackActivity.class);
				intent.putExtra("IS_COMMENT", true);
				intent.putExtra("PLACE_ID", place.id);
				startActivityForResult(intent, ADD_COMMENT_ACTIVITY);
			}
		};

		OnClickListener showOnMapOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		};

		OnClickListener navigateToPlaceOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToPlace();
			}
		};

		holder.showOnMapButton.setOnClickListener(showOnMapOnClickListener);
		holder.navigateToPlaceButton.setOnClickListener(navigateToPlaceOnClickListener);
		holder.addComment.setOnClickListener(addCommentOnClickListener);
		holder.addFeedback.setOnClickListener(addFeedbackOnClickListener);

		OnClickListener retryOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPlaceDetails();
			}
		};
		findViewById(R.id.comments_error_retry_button).setOnClickListener(retryOnClickListener);
		findViewById(R.id.images_error_retry_button).setOnClickListener(retryOnClickListener);
	}

	@SuppressWarnings("deprecation")
	public PlaceStructure loadPlaceForUrl(Intent intent) {
		String url = intent.getDataString();
		PlaceStructure loadedPlace = null;
		// the place id is the part of the URL after the last '-'
		String placeIdStr = url.substring(url.lastIndexOf('-') + 1, url.length());
		// Every failure shows a toast, finishes the activity and returns null.
		try {
			long placeId = Long.parseLong(placeIdStr);
			SQLitePlaceDAO placeDao = DAOFactory.getInstance().getPlaceDAO();
			loadedPlace = placeDao.readPlace(placeId);
			// The server has no place with that id.
			if (loadedPlace == null) {
				Toast.makeText(this, R.string.place_detail_error_when_loading_place, Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.place_detail_invalid_place_url, Toast.LENGTH_LONG).show();
			finish();
		} catch (IOException e) {
			Toast.makeText(this, R.string.place_detail_error_when_loading_place, Toast.LENGTH_LONG).show();
			finish();
		}

		return loadedPlace;
	}

	/**
	 * Reads the full place through the DAO. A NumberFormatException is turned into
	 * MalformedURLException, which is an IOException, so callers need only catch IOException.
	 */
	public PlaceStructure loadPlaceDetail(long placeId) throws IOException, MalformedURLException {
		try {
			SQLitePlaceDAO placeDao = DAOFactory.getInstance().getPlaceDAO();
			return placeDao.readPlace(placeId);
		} catch (NumberFormatException e) {
			throw new MalformedURLException();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Opens the home screen on its map tab, centred on the place at zoom 15.
	 */
	public void showOnMap() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra(HomeActivity.INTENT_OPEN_ON_TAB, HomeActivity.INTENT_OPEN_ON_TAB_MAP);
		intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_X, place.coordinate.x);
		intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, place.coordinate.y);
		intent.putExtra(PlaceMapFragment.INTENT_ZOOM_TO, 15);

		startActivity(intent);
	}

	/**
	 * Builds a navigation URI with latitude (y) before longitude (x) and the URL-encoded name as
	 * title. If no installed app can handle it, a toast replaces the crash.
	 */
	public void navigateToPlace() {
		try {
			Uri uri;
			try {
				uri = Uri.parse("google.navigation:ll=" + place.coordinate.y + "," + place.coordinate.x + "&title="
						+ URLEncoder.encode(place.name, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				// this should not happen
				throw new RuntimeException(e);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.place_detail_error_when_opening_navigation, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a static satellite map URL sized to the image view: the width is the measured width
	 * plus one and the height comes from the layout params. Example: a width of 1079 and a height
	 * of 400 become 1080x400, which is over 640, so the request is 540x200 at scale 2. That
	 * returns the full pixel size.
	 */
	public static String createOrtoFotoMapUri(ImageView image, PointF place) {
		ViewGroup.LayoutParams layout = image.getLayoutParams();
		int scale = 1;
		int sizex = image.getMeasuredWidth() + 1;
		int sizey = layout.height;

		if (sizex > 640 || sizey > 640) {
			sizex /= 2;
			sizey /= 2;
			scale = 2;
		}

		String x = Float.toString(place.x);
		String y = Float.toString(place.y);
		String zoom = "15";
		String sx = sizex + "";
		String sy = sizey + "";

		// The center is given as y,x, so latitude comes before longitude as in the GPS text.
		return "http://maps.google.com/maps/api/staticmap?center=" + y + "," + x + "&zoom=" + zoom + "&size=" + sx
				+ "x" + sy + "&maptype=satellite&sensor=false&scale=" + scale;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the place lets onCreate restore it and skip the download; the image helper saves
		// its own pending state in the same bundle.
		outState.putParcelable(BUNDLE_PLACE, place);
		getImageHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The cache is cleaned only when this activity is the root of its task. Once the image
		// cache exceeds 5,000,000 bytes, it is trimmed to 2,000,000.
		if (isTaskRoot()) {
			long triggerSize = 5000000L;
			long targetSize = 2000000L;
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Every result goes to the image helper first, whatever its code, so it can turn a camera
		// or gallery pick into a call to onPhotoResult.
		getImageHelper.onActivityResult(requestCode, resultCode, resultData);

		// Only RESULT_OK results are matched, and a successful result with any other request code
		// is passed to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ADD_IMAGE_ACTIVITY:
				loadPlaceDetails();
				break;
			case ADD_COMMENT_ACTIVITY:
				loadPlaceDetails(); // All we have to do is to reload data and
									// update UI
				break;
			default:
				super.onActivityResult(requestCode, resultCode, resultData);
				break;
			}
		}
	}

	/**
	 * Hands the picked photo URI and the place id to AddImageActivity, and a successful upload
	 * later comes back as ADD_IMAGE_ACTIVITY and reloads the place.
	 */
	private void openImageAddActivity(Uri photo) {
		Intent addImageIntent = new Intent(PlaceDetailActivity.this, AddImageActivity.class);

		addImageIntent.putExtra(AddImageActivity.EXTRA_IMAGE, photo);
		addImageIntent.putExtra(AddImageActivity.EXTRA_PLACE_ID, place.id);

		startActivityForResult(addImageIntent, ADD_IMAGE_ACTIVITY);
	}

	/**
	 * Connects the shared image helper to this screen: once a photo URI is obtained, it goes
	 * straight to the upload activity.
	 */
	private class MyGetImageHelper extends GetImageHelper {

		public MyGetImageHelper(Activity activity, Bundle savedInstanceState) {
			super(activity, savedInstanceState);
		}

		@Override
		protected void onPhotoResult(Uri photoUri) {
			openImageAddActivity(photoUri);
		}
	}

	private void initImagePicker() {
		// The order of this array matters: the click handler treats index 0 as the camera and any
		// other index as the gallery.
		final String[] items = { PlaceDetailActivity.this.getString(R.string.place_detail_take_photo),
				PlaceDetailActivity.this.getString(R.string.place_detail_from_galery) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(PlaceDetailActivity.this.getString(R.string.place_detail_select_image));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) { // pick from
																	// camera
				if (item == 0) {
					getImageHelper.getImageFromCamera();
				}
				// pick from file
				else {
					getImageHelper.getImageFromGallery();
				}
				dialog.cancel();
			}
		});
		imagePickerDialog = builder.create();
	}

	/**
	 * Shows one status for both the photo and comment areas. It needs place and contentHolder to
	 * be set, and it reads place.gallery and place.comments, so on success it must run after place
	 * has been replaced.
	 */
	private void switchStatusViews(int status) {
		// IMAGES
		contentHolder.imageError.setVisibility(status == ERROR_STATUS ? View.VISIBLE : View.GONE);
		contentHolder.imageLoading.setVisibility(status == LOADING_STATUS ? View.VISIBLE : View.GONE);

		// Satellite map image when the place has no photos
		if ((place.gallery == null || place.gallery.size() < 1) && status == SUCCESS_STATUS) {
			String url = createOrtoFotoMapUri(contentHolder.imageEmpty, place.coordinate);
			aq.id(contentHolder.imageEmpty).image(url);
			contentHolder.imageEmpty.setVisibility(View.VISIBLE);

			// Asked again at each size change, so a map asked before layout gets the measured width.
			contentHolder.imageEmpty.setOnSizeChangedListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					aq.id(v).image(createOrtoFotoMapUri((ImageView) v, place.coordinate));
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the placeholder's space in the header while photos
			// exist or loading is still in progress.
			contentHolder.imageEmpty.setVisibility(View.INVISIBLE);

			// Removing the size listener stops later layout passes from loading the map over the
			// photo area.
			contentHolder.imageEmpty.setOnSizeChangedListener(null);
		}

		// COMMENTS
		contentHolder.commentsError.setVisibility(status == ERROR_STATUS ? View.VISIBLE : View.GONE);
		contentHolder.commentsLoading.setVisibility(status == LOADING_STATUS ? View.VISIBLE : View.GONE);
		// The no-comments message appears only after a successful load with an empty or null list,
		// never while loading or after an error.
		if (place.comments == null || place.comments.size() < 1) {
			if (status == SUCCESS_STATUS) {
				contentHolder.commentsEmpty.setVisibility(View.VISIBLE);
			} else {
				contentHolder.commentsEmpty.setVisibility(View.GONE);
			}
		} else {
			contentHolder.commentsEmpty.setVisibility(View.GONE);
		}

	}

	/**
	 * An ImageView that calls a stored OnClickListener whenever its size changes. The
	 * click-listener type is reused only as a callback that receives the view.
	 */
	public static class MyImageView extends ImageView {

		public MyImageView(Context context) {
			super(context);
		}

		public MyImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		View.OnClickListener listener;

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (listener != null) {
				listener.onClick(this);
			}
		}

		public void setOnSizeChangedListener(View.OnClickListener listener2) {
			listener = listener2;
		}
	}

	/**
	 * Holds the header views found once by initContent, so later updates don't search the view
	 * tree again.
	 */
	public static class ViewHolderContent {
		ImageView iconLayout;
		TextView nameView;
		TextView typeNameView;
		RatingBar ratingBar;
		TextView description;
		TextView gpsView;
		TextView distanceView;
		Button showOnMapButton;
		Button navigateToPlaceButton;
		Button uploadImageBtn;
		Button addComment;
		HorizontalListView horizontalImageListView;
		TextView addFeedback;
		MyImageView imageEmpty;
		View imageError;
		View imageLoading;
		View commentsEmpty;
		View commentsError;
		View commentsLoading;
		LinearLayout parameterContainer;
	}

	/**
	 * Supplies the comment rows below the headers. It keeps its own copy of the list with a single
	 * row type, and addItem inserts at the top.
	 */
	private class CommentsAdapter extends BaseAdapter {
		private static final int TYPE_COMMENT = 1;

		private static final int TYPE_MAX_COUNT = 1;

		private ArrayList<Comment> mData = new ArrayList<Comment>();

		private LayoutInflater mInflater;
		/**
		 * Both formats follow the device's locale and 12/24-hour setting, read once when the
		 * adapter is created.
		 */
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getApplicationContext());
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());

		public CommentsAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(Comment item) {
			mData.add(0, item);
			notifyDataSetChanged();
		}

		public void setItems(ArrayList<Comment> items) {
			// A null list is ignored and the rows already shown stay.
			if (items != null) {
				Collections.sort(items);
				mData.clear();
				mData.addAll(items);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemViewType(int position) {
			return TYPE_COMMENT;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Comment getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderComment holder = null;
			// A new row is inflated and its views cached in a tag only when no recycled view is
			// offered; otherwise the cached holder is reused.
			if (convertView == null) {
				holder = new ViewHolderComment();
				convertView = mInflater.inflate(R.layout.comments_row, null);

				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.divider = convertView.findViewById(R.id.comment_divider);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderComment) convertView.getTag();
			}

			Comment c = mData.get(position);
			holder.nickname.setText(c.authorName);
			holder.text.setText(c.text);
			holder.date.setText(prepareDateString(c.date));
			// A rating of zero or less hides the bar completely instead of showing empty stars.
			if (c.rating > 0) {
				holder.ratingBar.setVisibility(View.VISIBLE);
				holder.ratingBar.setRating(c.rating);
			} else {
				holder.ratingBar.setVisibility(View.GONE);
			}

			AQuery aq = new AQuery(convertView);

			// The avatar is cleared when there is no URL and also while AQuery's shouldDelay holds
			// back loading during a fast scroll, so a recycled row never keeps the previous user's
			// picture.
			if (TextUtils.isEmpty(c.avatar)) {
				aq.id(holder.avatar).image((Drawable) null);

			} else if (aq.shouldDelay(position, convertView, parent, c.avatar)) {
				aq.id(holder.avatar).image((Drawable) null);

			} else {
				// The loaded avatar is kept in both the memory and file caches, so scrolling back
				// to a row does not download it again.
				ImageOptions options = new ImageOptions();
				options.animation = -1;
				options.memCache = true;
				options.fileCache = true;

				aq.id(holder.avatar).image(c.avatar, options);
			}
			StyleManager.background(convertView);
			StyleManager.divider(holder.divider);
			return convertView;

		}

		/**
		 * Example: a comment posted today at 14:05 shows the localized word for today, then " |
		 * 14:05"; a comment from another day shows the device's short date format in place of the
		 * word.
		 */
		private String prepareDateString(Calendar date) {
			StringBuilder string = new StringBuilder();

			if (DateUtils.isToday(date)) {
				string.append(getString(R.string.global_today));
			} else {
				string.append(dateFormat.format(date.getTime()));
			}
			string.append(" | ");
			string.append(timeFormat.format(date.getTime()));

			return string.toString();
		}

	}

	public static class ViewHolderComment {
		public TextView nickname;
		public TextView date;
		public RatingBar ratingBar;
		public TextView text;
		public ImageView avatar;
		public View divider;
	}

	/**
	 * Reloads the place off the main thread. onPreExecute shows the loading views, doInBackground
	 * calls loadPlaceDetail, and onPostExecute either swaps in the new place or shows the error
	 * views.
	 */
	private class DownloadPlaceDetails extends AsyncTask<Void, Void, PlaceStructure> {

		private long placeId;
		private Exception exception = null;

		public DownloadPlaceDetails(long placeId) {
			this.placeId = placeId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			switchStatusViews(LOADING_STATUS);
		}

		@Override
		protected PlaceStructure doInBackground(Void... params) {
			PlaceStructure result = null;
			try {
				result = loadPlaceDetail(placeId);
			} catch (IOException e) {
				if (Config.DEBUG)
					Log.d(TAG, "Loading place details failed", e);
				result = null;
				exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(PlaceStructure result) {
			super.onPostExecute(result);
			// A place the server no longer has (null) shows the error views too, keeping the old one.
			if (exception == null && result != null) {
				// The place is replaced before switchStatusViews runs, because that method decides
				// the empty-photo and empty-comment views from the new lists.
				place = result;
				switchStatusViews(SUCCESS_STATUS);
				setContent(contentHolder);
			} else {
				switchStatusViews(ERROR_STATUS);
			}
		}
	}

	protected static class ViewHolderImages {
		ImageView imageView;
		RelativeLayout layout;
	}

	/**
	 * Supplies the photo thumbnails for the horizontal strip. setItems replaces the whole list,
	 * and getItemId returns 0 for every row.
	 */
	private class MyHorizontalBaseAdapter extends BaseAdapter {

		private ArrayList<PlaceImage> imageList = new ArrayList<PlaceImage>();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public void addItem(PlaceImage image) {
			imageList.add(image);
			notifyDataSetChanged();
		}

		public void setItems(ArrayList<PlaceImage> images) {
			imageList.clear();
			imageList.addAll(images);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		public MyHorizontalBaseAdapter() {
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderImages holder;
			if (convertView == null) {
				holder = new ViewHolderImages();
				convertView = mInflater.inflate(R.layout.place_detail_image_list_item, null);

				holder.imageView = (ImageView) convertView.findViewById(R.id.title);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolderImages) convertView.getTag();
			}
			AQuery aq = new AQuery(convertView);
			ImageOptions options = new ImageOptions();
			options.animation = -1;

			// Each row loads the thumbnail URL of its PlaceImage through AQuery, bound to the
			// recycled row's image view.
			aq.id(holder.imageView).image(imageList.get(position).getThumbUrl());

			// Only the last thumbnail gets 8dp of right padding, for example 16 px at density 2.0.
			// Other rows reset it to zero because a recycled view may still carry it.
			if (position == (getCount() - 1)) {
				int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics());
				holder.layout.setPadding(0, 0, pixel, 0);
			} else {
				holder.layout.setPadding(0, 0, 0, 0);
			}

			return convertView;
		}
	}
}
