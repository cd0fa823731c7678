/*
 * Shows a Google Maps MapView in one of two modes, fixed in onAttach by a boolean extra on the
 * host activity's launch intent: browsing places, or picking a single location. In browse mode the
 * host activity must implement PlaceMapFragmentListener. Map setup is posted 100 ms after
 * onActivityCreated. backgroundInit centres and zooms from intent extras, adds location and
 * gesture overlays and applies the saved layer. It then either loads places through
 * GoogleItemizedOverlayManager or adds a draggable-marker overlay. A long press in browse mode
 * opens LongPressMapActionDialogFragment, which calls back into this fragment through its target
 * fragment. In choose mode the submit button returns the chosen point to the caller as X/Y extras.
 */
package eu.calrator.coupani.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.BaseActivity;
import eu.calrator.coupani.activity.PlaceAddActivity;
import eu.calrator.coupani.activity.SearchActivity;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.map.GestureDetectorOverlay;
import eu.calrator.coupani.map.GoogleChooseLocationOverlay;
import eu.calrator.coupani.map.GoogleItemizedOverlayManager;
import eu.calrator.coupani.map.fragment.SupportMapFragment;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.tool.CoordinateConvertor;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceMapFragment extends SupportMapFragment {
	/**
	 * Menu item ids matched in onOptionsItemSelected; ACTION_BAR_LAYERS is only the submenu's id
	 * and falls through to the superclass there.
	 */
	public static final int ACTION_BAR_LAYERS_SATELITE = 349005;
	public static final int ACTION_BAR_LAYERS_NORMAL = 349004;
	public static final int ACTION_BAR_LAYERS = 349003;
	public static final int ACTION_BAR_MY_LOCATION = 349002;
	public static final int ACTION_BAR_REFRESH = 349001;
	public static final int ACTION_BAR_SEARCH = 349006;

	/**
	 * Intent extra keys. initMapView reads X as longitude and Y as latitude, both floats in
	 * degrees, with -1 meaning absent; submitChooseMode writes the result back under the same X/Y
	 * keys.
	 */
	public static final String INTENT_ZOOM_TO = "zoom_to";
	public static final String INTENT_CENTER_TO_Y = "center_to_y";
	public static final String INTENT_CENTER_TO_X = "center_to_x";
	public static final String INTENT_CHOOSE_LOCATION_TYPE_ID = "choose_location_type_id";
	public static final String INTENT_CHOOSE_LOCATION_MODE = "choose_location_mode";
	
	/**
	 * Assigned in backgroundInit only outside choose mode, so it stays null in choose mode and
	 * until the delayed setup has run.
	 */
	private GoogleItemizedOverlayManager itemizedOverlayManager;
	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private GoogleChooseLocationOverlay chooseLocationOverlay;
	/**
	 * Set in onCreateOptionsMenu; showSateliteLayer and showNormalLayer dereference both, so
	 * initLayers depends on the menu already existing.
	 */
	private MenuItem sateliteLayerMenuItem;
	private MenuItem normalLayerMenuItem;
	public static final int ACTION_BAR_SEARCH_REQUEST = 9007;
	/**
	 * Runnables posted here run on the looper of the thread that constructed the fragment.
	 */
	private Handler handler = new Handler();
	private boolean chooseLocationMode = false;
	/**
	 * Stays null in choose mode; it is only used after a long press, which choose mode disables.
	 */
	private PlaceMapFragmentListener listener;
	/**
	 * Layout margins are in pixels.
	 */
	private static final int ZOOM_CONTROLS_BOTTOM_MARGIN = 90;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pageView("/map");
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.place_list_activity_title);
		// Needs getView(), which is available here, and chooseLocationMode, which onAttach has
		// already set.
		initBottomButtons();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				backgroundInit(null);
			}
		}, 100L);

		// This local shadows the mapView field, which is assigned later in initMapView.
		MapView mapView = getMapView();
		mapView.setBuiltInZoomControls(true);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		chooseLocationMode = activity.getIntent().getBooleanExtra(INTENT_CHOOSE_LOCATION_MODE, false);
		if (!chooseLocationMode) {
			// Throws ClassCastException if a browse-mode host activity does not implement
			// PlaceMapFragmentListener.
			listener = (PlaceMapFragmentListener)activity;
		}
		
	}
	public interface PlaceMapFragmentListener{
		public void showListTab();
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears the menu and re-adds the activity's items before adding this fragment's, so none
		// appear twice. The order values place my-location (1000) before search (2002), refresh
		// (2003) and layers (3000).
		menu.clear();
		((SherlockFragmentActivity)getActivity()).onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, ACTION_BAR_MY_LOCATION, 1000, R.string.place_map_activity_my_location)
		.setIcon(R.drawable.ab_my_location)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		SubMenu layersSubMenu = menu.addSubMenu(Menu.NONE, ACTION_BAR_LAYERS, 3000, R.string.place_map_activity_layers);
		layersSubMenu.setIcon(R.drawable.ab_layers);
		layersSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		normalLayerMenuItem = layersSubMenu.add(Menu.NONE, ACTION_BAR_LAYERS_NORMAL, Menu.NONE, R.string.place_map_activity_normal_layer);
		normalLayerMenuItem.setCheckable(true);
		sateliteLayerMenuItem = layersSubMenu.add(Menu.NONE, ACTION_BAR_LAYERS_SATELITE, Menu.NONE, R.string.place_map_activity_satelite_layer);
		sateliteLayerMenuItem.setCheckable(true);
		
		if (!chooseLocationMode){
			menu.add(Menu.NONE, ACTION_BAR_SEARCH, 2002, R.string.global_search)
			.setIcon(R.drawable.ab_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(Menu.NONE, ACTION_BAR_REFRESH, 2003, R.string.global_refresh)
			.setIcon(R.drawable.ab_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every id not matched below is handed to the superclass, and its result is returned.
		boolean handled = true;
		switch (item.getItemId()){
		case ACTION_BAR_REFRESH: {
			itemizedOverlayManager.loadItemsInBackground();
			break;
		}
		case ACTION_BAR_MY_LOCATION: {
			centerToMyLocation();
			break;
		}
		case ACTION_BAR_SEARCH: {
			Intent i = new Intent(getActivity(), SearchActivity.class);
			startActivityForResult(i, ACTION_BAR_SEARCH_REQUEST);
			break;
		}
		case ACTION_BAR_LAYERS_NORMAL: {
			showNormalLayer();
			break;
		}
		case ACTION_BAR_LAYERS_SATELITE: {
			showSateliteLayer();
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
			break;
		}
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// A filter result reloads the items whatever its result code.
		case BaseActivity.ACTION_BAR_FILTER_REQUEST: {
			itemizedOverlayManager.loadItemsInBackground();
			break;
		}
		case ACTION_BAR_SEARCH_REQUEST: {
			// Only an OK result re-centres the map on the returned intent and reloads its items,
			// after the same short delay.
			if (resultCode == Activity.RESULT_OK) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						initMapView(data);
						itemizedOverlayManager.loadItemsInBackground();
					}
				}, 100L);
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null intent falls back to the activity's launch intent; an intent with centre or zoom
	 * extras re-centres and re-zooms instead. Each call adds new location and gesture overlays and, outside choose
	 * mode, replaces itemizedOverlayManager.
	 */
	public void backgroundInit(Intent intent) {
		if (intent == null) {
			intent = getActivity().getIntent();
		}
		initMapView(intent);
		initMyLocationOverlay();
		initLayers();

		initGestureDetectorOverlay();


		if (!chooseLocationMode) {
			itemizedOverlayManager = new GoogleItemizedOverlayManager(mapView, this);
			itemizedOverlayManager.loadItemsInBackground();
		} else {
			// -1 when the extra is missing; if no icon is read for that id, a bundled river icon
			// is used.
			int locationTypeId = intent.getIntExtra(INTENT_CHOOSE_LOCATION_TYPE_ID, -1);
			Drawable marker =  DAOFactory.getInstance().getFileDAO().readPlaceMapIcon(locationTypeId);
			if (marker == null){
				marker = getActivity().getResources().getDrawable(R.drawable.poi_map_river);
			}
			// The incoming X/Y, or -1 for each missing one, becomes the marker's starting point.
			float posX = intent.getFloatExtra(INTENT_CENTER_TO_X, -1);
			float posY = intent.getFloatExtra(INTENT_CENTER_TO_Y, -1);
			chooseLocationOverlay = new GoogleChooseLocationOverlay(marker, new PointF(posX, posY));
			mapView.getOverlays().add(chooseLocationOverlay);
			
			FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
			);
			zoomParams.bottomMargin = ZOOM_CONTROLS_BOTTOM_MARGIN;
			
			ZoomControls zc = (ZoomControls) mapView.getZoomButtonsController().getZoomControls();
			zc.setGravity(Gravity.TOP);
			zc.setGravity(Gravity.CENTER_HORIZONTAL);
			zc.setLayoutParams(zoomParams);
		}
	}

	/**
	 * Choose mode shows and wires the submit button; browse mode hides the whole submit panel.
	 */
	private void initBottomButtons(){
		View v = getView();
		if (chooseLocationMode) {
			Button submitChooseMode = (Button) v.findViewById(R.id.submit_button);
			submitChooseMode.setVisibility(View.VISIBLE);
			submitChooseMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submitChooseMode();
				}

			});
		} else {
			v.findViewById(R.id.submit_button_panel).setVisibility(View.GONE);
		}
	}

	private void centerToMyLocation(){
		// Null until the location overlay has a fix, in which case only a toast is shown.
		GeoPoint myLocation = myLocationOverlay.getMyLocation();
		if (myLocation != null) {
			mapView.getController().animateTo(myLocation, new Runnable() {

				@Override
				public void run() {
					if (itemizedOverlayManager != null) {
						// Runs after the animation ends; the null check covers choose mode, where
						// no manager exists.
						itemizedOverlayManager.mapZoomedOrScrolled();
					}
				}
			});
		} else {
			Toast.makeText(getActivity(), R.string.place_map_activity_location_unknown, Toast.LENGTH_SHORT).show();
		}

	}

	private void submitChooseMode() {
		Intent intent = new Intent();
		PointF choosedPoint = chooseLocationOverlay.getChoosedPoint();
		intent.putExtra(INTENT_CENTER_TO_X, choosedPoint.x);
		intent.putExtra(INTENT_CENTER_TO_Y, choosedPoint.y);
		// The caller receives the marker's point as RESULT_OK, and the hosting activity is
		// finished.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	public void initLayers() {
		Config config = MyApplication.getInstance().getConfig();
		// Any value other than NORMAL_MAP_LAYER shows satellite. Each show method saves its choice
		// back.
		if (config.getActiveMapLayer() == Config.NORMAL_MAP_LAYER){
			showNormalLayer();
		} else {
			showSateliteLayer();
		}
	}

	/**
	 * Each layer switch updates both check marks and saves the choice in Config, so initLayers
	 * restores it next time.
	 */
	public void showSateliteLayer() {
		mapView.setSatellite(true);
		sateliteLayerMenuItem.setChecked(true);	
		normalLayerMenuItem.setChecked(false);
		MyApplication.getInstance().getConfig().setActiveMapLayer(Config.SATELITE_MAP_LAYER);
	}

	public void showNormalLayer() {
		mapView.setSatellite(false);
		sateliteLayerMenuItem.setChecked(false);
		normalLayerMenuItem.setChecked(true);
		Config config = MyApplication.getInstance().getConfig();
		config.setActiveMapLayer(Config.NORMAL_MAP_LAYER);
	}

	public void onPause() {
		super.onPause();
		// The location overlay is null until the delayed setup runs, hence the check; both compass
		// and location updates stop here.
		MyApplication.getInstance().stopSession();
		if (myLocationOverlay!=null){
			myLocationOverlay.disableCompass();
			myLocationOverlay.disableMyLocation();
		}
	}

	public void onResume() {
		super.onResume();
		MyApplication.getInstance().startSession();
		// Resume re-enables only location updates, not the compass.
		if (myLocationOverlay!=null){
			myLocationOverlay.enableMyLocation();
		}
	}

	/**
	 * Each call creates and adds a new overlay; onPause and onResume act only on the latest one.
	 */
	private void initMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(getActivity(), mapView);
		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(myLocationOverlay);
	}

	private void initGestureDetectorOverlay() {
		GestureDetectorOverlay gestureDetectorOverlay = new GestureDetectorOverlay(
				getActivity(), new GestureDetector.SimpleOnGestureListener() {
					public void onLongPress(MotionEvent e) {
						// Only single-pointer long presses are converted from screen pixels to map
						// coordinates.
						if (e.getPointerCount() == 1) {
							GeoPoint coordinatesGeoPoint = mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
							PointF coordinates = CoordinateConvertor.geoPointToPointF(coordinatesGeoPoint);
							mapLongPressed(coordinates);
						}
					}
				}
				);
		// Long press is turned off in choose mode, and mapLongPressed checks the mode again.
		gestureDetectorOverlay.setIsLongpressEnabled(!chooseLocationMode);
		mapView.getOverlays().add(gestureDetectorOverlay);
	}

	private void mapLongPressed(PointF gCoordinates) {
		if (! chooseLocationMode) {
			// x goes into the dialog's "lat" argument and y into "lon". The dialog rebuilds
			// PointF(lat, lon), so x and y come back in their original order.
			LongPressMapActionDialogFragment.newInstance(gCoordinates.x, gCoordinates.y, this).show(getFragmentManager(), null);
		}
	}

	final void createNewPlaceHere(PointF gCoordinates) {
		PlaceAddActivity.openActivity(getActivity(), gCoordinates);
	}

	/**
	 * The label keeps the first two non-null parts, in the order thoroughfare, locality, sub-admin
	 * area, admin area, country. For example, a null thoroughfare with locality "A" and sub-admin
	 * area "B" yields "A, B".
	 */
	final void showPlacesAroundHere(PointF gCoordinates){
		Location location = new Location("finger");
		location.setLatitude(gCoordinates.y);
		location.setLongitude(gCoordinates.x);
		StringBuilder result = new StringBuilder();
		Address address = LocationHelper.readAddressFromLocation(location);
		if (address != null) {
			List<String> partList = new ArrayList<String>();
			partList.add(address.getThoroughfare());
			partList.add(address.getLocality());
			partList.add(address.getSubAdminArea());
			partList.add(address.getAdminArea());
			partList.add(address.getCountryName());

			int partsIncluded = 0;
			for (String part : partList) {
				if (partsIncluded <= 1){
					if (part != null){
						if (result.length() > 0){
							result.append(", ");
						}
						result.append(part);
						partsIncluded++;
					}
				} else {
					// Stops scanning once two parts have been included.
					break;
				}
			}
		} else {
			result.append(getString(R.string.global_unknown_address));
		}
		// Stores the label and point in Config, then asks the host activity to switch to the list
		// tab.
		MyApplication.getInstance().getConfig().setShowPlacesAround(result.toString(), location);
		listener.showListTab();
	}

	public void initMapView(Intent intent) {
		mapView = getMapView();
		float centerX = intent.getFloatExtra(INTENT_CENTER_TO_X, -1);
		float centerY = intent.getFloatExtra(INTENT_CENTER_TO_Y, -1);
		// Both extras must differ from -1, so an actual coordinate of exactly -1.0 is treated as
		// absent. The degrees become microdegrees; for example, latitude 50.08 gives 50080000.
		if (centerX != -1 && centerY != -1) {
			mapView.getController().setCenter(new GeoPoint((int) (centerY * 1E6), (int) (centerX * 1E6)));
		} else {
			// If no coarse location is known either, the map centre is left unchanged.
			Location myLocation = LocationHelper.getCoarseLocation();
			if (myLocation != null){
				mapView.getController().setCenter(new GeoPoint((int) (myLocation.getLatitude() * 1E6), (int) (myLocation.getLongitude() * 1E6)));
			}
		}
		int zoom = intent.getIntExtra(INTENT_ZOOM_TO, -1);
		// A missing zoom (-1) leaves the zoom as it is. Other values are clamped to between 1 and
		// the map's maximum: with a maximum of 21, 25 becomes 21 and 0 becomes 1.
		if (zoom >= 0) {
			int maxZoom = mapView.getMaxZoomLevel();
			int minZoom = 1;
			zoom = Math.min( Math.max(zoom, minZoom), maxZoom );
			mapView.getController().setZoom(zoom); 
		}
	}
	
	@Override
	public void applyApplicationConfig (ApplicationConfig conf){
		// Styles the submit panel and button, which exist in both modes even when hidden.
		LinearLayout gPanel = (LinearLayout)getView().findViewById(R.id.submit_button_panel);
		StyleManager.chooseLocationSubmitButtonPanel(gPanel);
		StyleManager.buttonSubmit((Button)getView().findViewById(R.id.submit_button));
	}


	public static class LongPressMapActionDialogFragment extends DialogFragment {
		private static final String LAT_PARAM = "lat_param";
		private static final String LON_PARAM = "lon_param";

		/**
		 * The coordinates go in the arguments bundle and the map fragment is set as the target, so
		 * both can be read back when the user picks an action.
		 */
		public static LongPressMapActionDialogFragment newInstance(float lat, float lon, PlaceMapFragment gTarget) {
			Bundle bundle = new Bundle();
			bundle.putFloat(LAT_PARAM, lat);
			bundle.putFloat(LON_PARAM, lon);
			LongPressMapActionDialogFragment dialog = new LongPressMapActionDialogFragment();
			dialog.setTargetFragment(gTarget, 0);
			dialog.setArguments(bundle);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.global_choose_action)
			.setItems(R.array.place_map_long_press_actions, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					
					PlaceMapFragment mapFragment = (PlaceMapFragment)LongPressMapActionDialogFragment.this.getTargetFragment();
					Bundle params = LongPressMapActionDialogFragment.this.getArguments();
					PointF point = new PointF(params.getFloat(LAT_PARAM), params.getFloat(LON_PARAM));
					// which is the index into the action array: 0 lists places around the point, 1
					// opens the add-place screen, and other indexes do nothing.
					switch(which){
					case (0): mapFragment.showPlacesAroundHere(point); break;
					case (1): mapFragment.createNewPlaceHere(point);break;
					}
				}
			})
			.create();
		}

	}


}
