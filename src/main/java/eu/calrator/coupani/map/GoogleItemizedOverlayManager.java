/*
 * Loads place markers and clusters for the area around the visible map on a background AsyncTask
 * and hands them to a GoogleItemizedOverlay, which it creates on the first successful load and
 * adds to the MapView. The overlay calls mapZoomedOrScrolled on finger lifts and zoom changes; a
 * load starts only when the zoom changed or the center moved at least a full screen span since the
 * last load. At most one task runs at a time: a request during a run cancels it and queues a fresh
 * task, which itemLoaderFinished starts when the running one ends. The first task reads the cached
 * place list and, once shown, chains a server load.
 */
package eu.calrator.coupani.map;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.cache.PlaceListCache;
import eu.calrator.coupani.dao.sqlite.SQLiteFileDAO;
import eu.calrator.coupani.fragment.PlaceMapFragment;
import eu.calrator.coupani.structure.MapClusterStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.CoordinateConvertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleItemizedOverlayManager {
	/**
	 * The buffer size is in function of the screen size.
	 * The size is in screen count, for example buffer size 1 means that for a
	 * 480x320 screen we load the data of a 1440x960 area, one extra screen on
	 * each side of the visible one.
	 */
	private int ITEM_BUFFER_SIZE = 1;
	
	/**
	 * Task currently executing, or null; read and changed only inside synchronized(this).
	 */
	private LoadItemsOnBackgroundAsyncTask backgroundItemLoaderRunning = null;
	/**
	 * Holds at most one queued task; a new request replaces it, so only the latest queued one
	 * runs.
	 */
	private LoadItemsOnBackgroundAsyncTask backgroundItemLoaderPending = null;
	
	
	/**
	 * Zoom and center are recorded when a load is requested, not when it finishes; -1 and null
	 * force the first check to load.
	 */
	private int lastLoadedZoom = -1;
	private GeoPoint lastLoadedCenter = null;
	
	private boolean firstLoadItemsInBackgroundRun = true;
	
	private MapView mapView;
	private PlaceMapFragment fragment;
	private GoogleItemizedOverlay overlay;
	
	public GoogleItemizedOverlayManager(final MapView gMapView, final PlaceMapFragment gFragment) {
		this.mapView = gMapView;
		this.fragment = gFragment;
	}
	
	public void mapZoomedOrScrolled() {
		final int actualZoom = mapView.getZoomLevel();
		final int lonSpan = mapView.getLongitudeSpan();
		final int latSpan = mapView.getLatitudeSpan();
		final GeoPoint actualCenter = mapView.getMapCenter();
		
		int latSpanDistance;
		int lonSpanDistance;
		
		// If map exist and it has a meaningful screen size.
		if (lastLoadedCenter != null && latSpan != 0 && lonSpan != 0) {
			// Calculate how many span forward we have scrolled.
			latSpanDistance = Math.abs((actualCenter.getLatitudeE6() - lastLoadedCenter.getLatitudeE6()) / latSpan);
			lonSpanDistance = Math.abs((actualCenter.getLongitudeE6() - lastLoadedCenter.getLongitudeE6()) / lonSpan);
		} else {
			// We make it equal or bigger than the buffer
			// to load data the first time the map is available.
			latSpanDistance = Integer.MAX_VALUE;
			lonSpanDistance = Integer.MAX_VALUE;
		}
		
		// Integer division happens before abs: with latSpan 40000 and the center moved 90000, the
		// distance is 2 and a load starts; a 30000 move gives 0 and none.
		if (actualZoom != lastLoadedZoom || latSpanDistance >= ITEM_BUFFER_SIZE || lonSpanDistance >= ITEM_BUFFER_SIZE) {
			
			loadItemsInBackground();
		}
	}
	
	public void loadItemsInBackground() {
		synchronized (this) {
			// Recorded before starting or queuing, so later scroll checks compare against the
			// newest request even if its task runs later.
			lastLoadedZoom = mapView.getZoomLevel();
			lastLoadedCenter = mapView.getMapCenter();
			
			if (backgroundItemLoaderRunning == null) {
				boolean loadFromCache = false;
				if (firstLoadItemsInBackgroundRun) {
					loadFromCache = true;
					firstLoadItemsInBackgroundRun = false;
				}
				backgroundItemLoaderRunning = new LoadItemsOnBackgroundAsyncTask();
				backgroundItemLoaderRunning.execute(loadFromCache);
			}
			else {
				// cancel(true) interrupts the worker, which wakes its Thread.sleep calls; the
				// server loop then sees isCancelled and stops.
				backgroundItemLoaderRunning.cancel(true);
				
				// Not executed here: itemLoaderFinished starts it once the running task reaches
				// onCancelled or onPostExecute.
				backgroundItemLoaderPending = new LoadItemsOnBackgroundAsyncTask();
			}
		}
	}
	
	/**
	 * Runs on the UI thread from onCancelled and onPostExecute, clearing the running slot and
	 * promoting the pending task; an AsyncTask instance executes only once, so a never-started
	 * task is promoted.
	 */
	private void itemLoaderFinished() {
		synchronized (this) {
			backgroundItemLoaderRunning = null;
			if (backgroundItemLoaderPending != null) {
				backgroundItemLoaderRunning = backgroundItemLoaderPending;
				
				// Promoted tasks always load from the server, never from the cache.
				backgroundItemLoaderRunning.execute(false);
				
				backgroundItemLoaderPending = null;
			}
		}
	}
	
	private class LoadItemsOnBackgroundAsyncTask extends AsyncTask<Boolean, Void, Exception>
	{
		/**
		 * Kept so onPostExecute knows whether to chain a server load after showing cached data.
		 */
		private boolean loadFromCacheFirst;
		/**
		 * Built on the worker thread and read in onPostExecute; stays null when the build is
		 * cancelled.
		 */
		private List<GoogleOverlayItem> overlayItemList;
		
		public LoadItemsOnBackgroundAsyncTask() {
			
		}
		
		@Override
		protected void onPreExecute() {
			fragment.showProgressBar();
		}

		@Override
		protected Exception doInBackground(final Boolean... params) {
			
			Exception exception = null;
			
			if (params.length > 0) {
				loadFromCacheFirst = params[0];
			} else {
				// Shouldn't happen.
				loadFromCacheFirst = false;
				if (Config.DEBUG) {
					throw new RuntimeException("Execute called without required parameters.");
				}
			}
			
			final List<PlaceStructure> placeList = new ArrayList<PlaceStructure>();
			final List<MapClusterStructure> clusterList = new ArrayList<MapClusterStructure>();
			
			try {
				readPlacesAndClusters(placeList, clusterList, loadFromCacheFirst);
			} catch (final IOException e) {
				// The IOException is returned, not thrown, so onPostExecute takes its retry
				// branch.
				return e;
			}
			
			// After a cancel AsyncTask calls onCancelled instead of onPostExecute, so skipping the
			// build here loses nothing.
			if (!isCancelled()) {
				fillOverlayItemList(placeList, clusterList);
			}	
			
			return exception;
		}
		
		public void fillOverlayItemList(final List<PlaceStructure> placeList, final List<MapClusterStructure> clusterList) {
			final SQLiteFileDAO fileDao = DAOFactory.getInstance().getFileDAO();
			
			overlayItemList = new ArrayList<GoogleOverlayItem>(placeList.size() + clusterList.size());
			
			GoogleOverlayItem overlayItem;
			
			Drawable placeMapIcon;
			
			for (final PlaceStructure place : placeList) {
				
				if (isCancelled()) {
					return;
				}
	
				final GeoPoint geoPoint = CoordinateConvertor.pointFToGeoPoint(place.coordinate);
				
				overlayItem = new GoogleOverlayItem(geoPoint, place.name, place.description, place);
				
				// Icon is looked up by the place's type_id.
				placeMapIcon = fileDao.readPlaceMapIcon(place.type_id);
				
				// Add the drawble only if it is yet cached.
				// Otherwise it will be null and this could cause problems.
				if (placeMapIcon != null) {
					overlayItem.setMarker(GoogleItemizedOverlay.boundCenterBottom(placeMapIcon));
				}
				else {
					// A place whose icon is not cached is left out entirely rather than drawn with
					// the overlay's default marker.
					continue;
				}
				
				overlayItemList.add(overlayItem);
			}
			
			for (final MapClusterStructure cluster : clusterList) {
				
				if (isCancelled()) {
					return;
				}
	
				final GeoPoint geoPoint = CoordinateConvertor.pointFToGeoPoint(cluster.coordinate);
				
				overlayItem = new GoogleOverlayItem(geoPoint, "c", "", cluster);
				
				// Cluster icons depend on count and are centered on the point, while place markers
				// sit with their bottom edge on it.
				overlayItem.setMarker(GoogleItemizedOverlay.boundCenter(fileDao.readClusterMapIcon(cluster.count)));
				
				overlayItemList.add(overlayItem);
			}
		}
		
		public void readPlacesAndClusters(final List<PlaceStructure> placeList, final List<MapClusterStructure> clusterList, final boolean gLoadFromCache) throws IOException {
			if (gLoadFromCache) {
				// The cache path fills only placeList, so the first display has no clusters.
				readPlacesAndClustersFromCache(placeList, clusterList);
			} else {
				readPlacesAndClustersFromServer(placeList, clusterList);
			}
		}
		
		private void readPlacesAndClustersFromCache(final List<PlaceStructure> placeList, final List<MapClusterStructure> clusterList) {
			PlaceListCache cache = DAOFactory.getInstance().getPlaceDAO().getPlaceListCache();
			List<PlaceStructure> cachedPlaceList = cache.getPlaceList();
			
			// If cache is not valid returns null.
			if (cachedPlaceList != null) {
				placeList.addAll(cachedPlaceList);
			}
		}
		
		public void readPlacesAndClustersFromServer(final List<PlaceStructure> placeList, final List<MapClusterStructure> clusterList) throws IOException {
			// Polls every 100 ms until the map has a size or the task is cancelled; the break
			// below ends the loop after one request attempt.
			while (!isCancelled()) {
	
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					
				}
	
				final int mapWith = mapView.getMeasuredWidth();
				final int mapHeight = mapView.getMeasuredHeight();
				
				// Wait until the map has been measured.
				if (mapWith == 0 && mapHeight == 0) {
					continue;
				}
	
				// With buffer 1 and a 480x320 map, the corners are pixels (-480,-320) and
				// (960,640), a 1440x960 area centered on the visible screen.
				final GeoPoint topLeftGeoPoint = mapView.getProjection().fromPixels(ITEM_BUFFER_SIZE * -1 * mapWith, ITEM_BUFFER_SIZE * -1 * mapHeight);
				final GeoPoint bottomRightGeoPoint = mapView.getProjection().fromPixels((ITEM_BUFFER_SIZE  + 1) * mapWith, (ITEM_BUFFER_SIZE  + 1) * mapHeight);
	
				// PointF x holds longitude and y latitude, both in degrees.
				final PointF topLeft = new PointF((float) (topLeftGeoPoint.getLongitudeE6() / 1E6), (float) (topLeftGeoPoint.getLatitudeE6() / 1E6));
				final PointF bottomRight = new PointF((float) (bottomRightGeoPoint.getLongitudeE6() / 1E6), (float) (bottomRightGeoPoint.getLatitudeE6() / 1E6));
	
				// Calculates the device density and calculate the server zoom level equivalent.
				final int density = MyApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
				int zoom = mapView.getZoomLevel();
				// On extra-high density screens the requested zoom is one lower, e.g. map zoom 15
				// sends 14.
				if (density >= DisplayMetrics.DENSITY_XHIGH) {
					--zoom;
				}
	
				if (!isCancelled()) {
					try {
						DAOFactory.getInstance().getPlaceDAO().readPlacesAndClusters(zoom, topLeft, bottomRight, placeList, clusterList);
					} catch (final IOException e) {
					  // In case of error, repeat after 2 sec.
					  try {
							// The 2 s pause delays the rethrow, so the retry that onPostExecute
							// starts does not request again at once.
							Thread.sleep(2000);
						} catch (final InterruptedException e1) {
							
						}
					  
					  throw e;
					}
				}
				// Reached after one attempt whether it succeeded or the task was cancelled.
				break;
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			overlayItemList = null;
			
			fragment.hideProgressBar();
			// Starts any pending task, so a cancel triggered by a newer request hands control to
			// that request.
			itemLoaderFinished();
		}

		@Override
		protected void onPostExecute(final Exception e) {
			if (e == null) {
				final SQLiteFileDAO fileDao = DAOFactory.getInstance().getFileDAO();
				
				if (overlay == null) {
					// Created lazily on the first successful load, with OTHER_PLACE_ICON as the
					// default marker.
					overlay = new GoogleItemizedOverlay(fileDao.readPlaceIcon(SQLiteFileDAO.OTHER_PLACE_ICON), fragment.getActivity(), mapView, GoogleItemizedOverlayManager.this);
					mapView.getOverlays().add(overlay);
				}
	
				overlay.setItemList(overlayItemList);
				
				fragment.hideProgressBar();
				mapView.invalidate();
				
				// Start new data loading.
				if (loadFromCacheFirst) {
					loadItemsInBackground();
				}
				
				// The chained load above finds this task still in the running slot, so it is
				// queued as pending, and this call starts it.
				itemLoaderFinished();
			}
			else {
				// An error occurred.
				Log.w(this.getClass().getName(), "Error when loading map data.", e);
				
				// Try again.
				loadItemsInBackground();
				
				// The retry request was queued as pending while this task was still running; this
				// call starts it as a fresh server load.
				itemLoaderFinished();
			}
			
			overlayItemList = null;
		}
		
	}
}
