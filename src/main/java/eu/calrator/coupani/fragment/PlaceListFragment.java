/*
 * Shows a list of places, each with its distance from a reference point, and keeps that list
 * current as the user moves, filters or picks a location. The reference point is chosen in this
 * order: a places-around location stored in the config while it has not expired, then the locality
 * selected in HomeActivity, then the coarse device location, and finally a default location.
 * DataLoaderAsyncTask reads the list from PlaceListCache off the UI thread and formats the
 * distances, and PlaceListAdapter then renders them. The dataLoaderAsyncTask field holds whichever
 * load is current. It is cancelled on pause and on each refresh, and a fast load may chain a
 * second, accurate load.
 */
package eu.calrator.coupani.fragment;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.BaseActivity;
import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.activity.PlaceDetailActivity;
import eu.calrator.coupani.activity.SearchActivity;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.cache.PlaceListCache;
import eu.calrator.coupani.dao.sqlite.SQLiteFileDAO;
import eu.calrator.coupani.dao.sqlite.SQLitePlaceDAO;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.CoordinateConvertor;
import eu.calrator.coupani.tool.DistanceFormater;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PlaceListFragment extends BaseFragment {
	private ListView placeListView;
	/**
	 * Holds the current load, or null once a load has finished without chaining another. The
	 * refresh menu item treats null as idle, and after an IOException a retry task is stored here,
	 * so it stays non-null.
	 */
	private DataLoaderAsyncTask dataLoaderAsyncTask;
	private View emptyView;
	private View clearShowPlacesAroundButton;
	/**
	 * Records the places-around modification time seen by the last load that used that location.
	 * onResume compares it with the config and reloads when it has changed. It starts at 0, so a
	 * stored places-around time different from 0 forces a reload on first resume.
	 */
	private long showPlacesAroundTime=0;
	/**
	 * Menu item ids for the items this fragment adds in onCreateOptionsMenu; onOptionsItemSelected
	 * dispatches on them.
	 */
	public static final int ACTION_BAR_REFRESH = 9001;
	public static final int ACTION_BAR_SEARCH = 9002;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pageView("/place-list");

		setHasOptionsMenu(true);

		View v = getView();

		placeListView = (ListView) v.findViewById(R.id.place_list);
		emptyView = v.findViewById(R.id.place_list_emptyView);
		clearShowPlacesAroundButton = v.findViewById(R.id.places_around_clear_button);
		clearShowPlacesAroundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clearShowPlacesAroundButton.getVisibility()==View.VISIBLE) {
					// click disabled when view not visible, so when button triggered,
					// the clear button is discarded
					MyApplication.getInstance().getConfig().clearPlacesAroundLocation();
					clearShowPlacesAroundButton.setVisibility(View.INVISIBLE);
					// The touch area was enlarged while the button was visible, so it is reset
					// here or invisible taps around the button would still land on it.
					onClearShowPlacesAroundButtonInvisible();
					DAOFactory.getInstance().getPlaceDAO().getPlaceListCache().clearCache();
					refresh(true);
				}
			}
		});

		Button resetFilterButton = (Button) v.findViewById(R.id.place_list_emptyButton);
		resetFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Config c = MyApplication.getInstance().getConfig();
				// Both filter changes go inside one transaction so they are committed together.
				c.openTransaction();
				c.setTypeFilter(null);
				c.setMinWatterQualityFilter(0);
				c.commitTransaction();
				((BaseActivity)getActivity()).setFilterEnabled(false);

				// The running load would still use the old filter, so it is stopped and the cache
				// emptied before an accurate load (beFast false) starts.
				if (dataLoaderAsyncTask != null) {
					dataLoaderAsyncTask.cancel(true);
				}
				DAOFactory.getInstance().getPlaceDAO().getPlaceListCache().clearCache();

				refresh(false);

				// show progress
				getView().findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.place_list).setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.place_list, container, false);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// we do not whant _all_ items added in base activity
		if(menu.hasVisibleItems()) {
			menu.clear();
            ((SherlockFragmentActivity)getActivity()).onCreateOptionsMenu(menu);

            menu.add(Menu.NONE, ACTION_BAR_SEARCH, 2000+2, R.string.global_search).setIcon(R.drawable.ab_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	        menu.add(Menu.NONE, ACTION_BAR_REFRESH, 2000+3, R.string.global_refresh).setIcon(R.drawable.ab_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	private void onClearShowPlacesAroundButtonVisible() {
		// we must enlarge the size for touch area
		((View)clearShowPlacesAroundButton.getParent()).post(new Runnable() {
			@Override
			public void run() {
				Rect delegateArea = new Rect();
				clearShowPlacesAroundButton.getHitRect(delegateArea);
				float dp=50;
				// 50 dp is converted to pixels for this screen. At density 2.0 px is 100, so a
				// 40x40 px button gets a 240x240 px touch area, grown by 100 px on every side.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, clearShowPlacesAroundButton.getResources().getDisplayMetrics());
				delegateArea.top   -= px;
				delegateArea.bottom+= px;
				delegateArea.left  -= px;
				delegateArea.right += px;
				TouchDelegate expandedArea = new TouchDelegate(delegateArea, clearShowPlacesAroundButton);
				((View)clearShowPlacesAroundButton.getParent()).setTouchDelegate(expandedArea);
			}
		});
	}

	private void onClearShowPlacesAroundButtonInvisible() {
		// we must reset the size for touch area
		((View)clearShowPlacesAroundButton.getParent()).setTouchDelegate(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		switch (item.getItemId()) {
			case ACTION_BAR_REFRESH: {
				// call refresh only if there is no asynctask in progress
				if(dataLoaderAsyncTask==null) {
					DAOFactory.getInstance().getPlaceDAO().getPlaceListCache().clearCache();
					refresh(true);
				}
				break;
			}
			case ACTION_BAR_SEARCH: {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
				break;
			}
			default: {
				result= super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// When the filter screen returns, a fast load is started and the list is hidden behind
			// the progress layout until onPostExecute shows it again.
			case BaseActivity.ACTION_BAR_FILTER_REQUEST: {
				// reload the list
				dataLoaderAsyncTask = new DataLoaderAsyncTask();
				setEmptyViewVisible(false);
				dataLoaderAsyncTask.execute(true);

				// show progress
				View v = getView();
				v.findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
				v.findViewById(R.id.place_list).setVisibility(View.INVISIBLE);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		Config conf = MyApplication.getInstance().getConfig();

		// A list without an adapter has never finished a load, so a fast load gets something on
		// screen quickly.
		if(placeListView.getAdapter()==null) {
			refresh(true);
		} else if(dataLoaderAsyncTask!=null && dataLoaderAsyncTask.isCancelled()) {
			// The pause cancelled a load, so run it again, accurately.
			refresh(false);
		}
		// This check runs even if a refresh was just started above; refresh cancels that task
		// before starting its own, so only one load survives.
		if(showPlacesAroundTime!=conf.getShowPlacesAroundLastModificationTime()) {
			refresh(false);
		}
	}

	/**
	 * beFast true accepts a cache that only wants a finer location; false also replaces such a
	 * cache. Any running task is cancelled with interruption first, so at most one task is
	 * expected to run at a time.
	 */
	private void refresh(boolean beFast) {
		if(dataLoaderAsyncTask!=null) {
			dataLoaderAsyncTask.cancel(true);
			dataLoaderAsyncTask=null;
		}
		setEmptyViewVisible(false);
		dataLoaderAsyncTask = new DataLoaderAsyncTask();
		dataLoaderAsyncTask.execute(beFast);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here is what lets onResume find a cancelled task and start an accurate load
		// again.
		if(dataLoaderAsyncTask!=null) {
			dataLoaderAsyncTask.cancel(true);
		}
	}

	/**
	 * Takes a single Boolean beFast and returns the IOException that stopped it, or null. The
	 * fields below are written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after it on the UI thread.
	 */
	private class DataLoaderAsyncTask extends AsyncTask<Boolean, Void, Exception> {
		// in
		boolean beFast;
		// out
		List<PlaceStructure> placeList;
		List<String> distanceList;
		String placesAroundHeader=null;
		boolean placesAroundShowClear=false;
		int cacheStatus;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		@Override
		protected Exception doInBackground(Boolean... beFastArray) {
			Config conf = MyApplication.getInstance().getConfig();
			Location myCoordinate = null;
			beFast = beFastArray[0];
			// display given places around location over being here (if avaiable)
			if(!conf.isShowPlacesAroundExpired()) {
				myCoordinate = conf.getShowPlacesAroundLocation();
				// The time is saved only on this branch, so onResume reacts only to changes of the
				// places-around location.
				showPlacesAroundTime=conf.getShowPlacesAroundLastModificationTime();
				placesAroundShowClear=true;
				placesAroundHeader = getString(R.string.place_list_places_around, conf.getShowPlacesAroundName());
			} else if(getActivity() instanceof HomeActivity && ((HomeActivity) getActivity()).getSelectedLocality() != null) {
				LocalityStructure locality = ((HomeActivity) getActivity()).getSelectedLocality();
				myCoordinate = CoordinateConvertor.pointFToLocation(locality.coordinate);
				placesAroundShowClear=true;
				placesAroundHeader = getString(R.string.place_list_places_around, locality.name);
			} else {
				myCoordinate = LocationHelper.getCoarseLocation();
				placesAroundHeader = getString(R.string.place_list_places_around_me);
				placesAroundShowClear=false;
			}
			if(myCoordinate == null) {
				myCoordinate = LocationHelper.getDefaultLocation();
			}

			try {
				SQLitePlaceDAO placeDao = DAOFactory.getInstance().getPlaceDAO();
				PlaceListCache cache = placeDao.getPlaceListCache();

				// Decision by status: with beFast, only RELOAD_REQUIRED reloads. Without it, any
				// status other than NOTHING_REQUIRED reloads, and FINER_LOCATION_REQUIRED first
				// swaps in the fine location. For example, a fast load with
				// FINER_LOCATION_REQUIRED keeps the cached list.
				cacheStatus = cache.getStatus(myCoordinate);
				boolean reloadCache=false;

				// if fast then accept cache even somewhat inaccurate
				if(cacheStatus == PlaceListCache.FINER_LOCATION_REQUIRED) {
					// need better location
					if(!beFast) {
						// The fine location can be null. The reload below then is skipped and the
						// cached list is used instead.
						myCoordinate = LocationHelper.getFineLocation();
				    }
				}

				// need reload
				if((beFast && cacheStatus==PlaceListCache.RELOAD_REQUIRED)
						||(!beFast && cacheStatus!=PlaceListCache.NOTHING_REQUIRED)) {
					reloadCache=true;
				}

				// choose the list
				if(myCoordinate != null && reloadCache) {
					placeList = cache.reloadCache(myCoordinate, null); // null->none filter
				} else {
					placeList = cache.getPlaceList();
					myCoordinate = cache.getLastReloadLocation();
				}

				// download in foreground after all other cases failed
				if (placeList == null) {
					placeList = cache.reloadCache(myCoordinate, null, true);
				}
			} catch (IOException ioe) {
				Log.e(getClass().getName(), "IOException when loading list of places", ioe);

				// slow down repeat attempts
				try {Thread.sleep(2000);} catch (InterruptedException e) {}
				return ioe;
			}
            // A cancelled task gets onCancelled instead of onPostExecute from AsyncTask. Returning
            // early here skips the distance work and leaves the visible list untouched.
            if(isCancelled()) {
            	return null;
            }
			DistanceFormater distanceFormater = MyApplication.getInstance().getDistanceFormater();
			// The distances are index-aligned with placeList. The adapter reads both lists with
			// the same position, so they must have the same length and order.
			distanceList = new ArrayList<String>(placeList.size());
			for (PlaceStructure p : placeList) {
				Location placeLocation = CoordinateConvertor.pointFToLocation(p.coordinate);
				String n = distanceFormater.format(placeLocation, myCoordinate, true);
				distanceList.add(n);
				if(isCancelled()) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception excpetion) {
			super.onPostExecute(excpetion);
			View v = getView();

			// The empty view is shown for an empty result and also when an exception left
			// placeList null.
			if (placeList == null || placeList.size() == 0) {
				setEmptyViewVisible(true);
			}
			hideProgressBar();

			if (excpetion != null) {
				TextView errorView = (TextView) v.findViewById(R.id.progressbar_error);
				// A failed name lookup is reported as a connection problem, and any other
				// IOException as a server problem. The same mode then retries in a new task.
				if (excpetion instanceof UnknownHostException) {
					errorView.setText(R.string.start_activity_connection_error);
				} else {
					errorView.setText(R.string.start_activity_server_error);
				}

				dataLoaderAsyncTask = new DataLoaderAsyncTask();
				dataLoaderAsyncTask.execute(beFast);
			} else {

				// hide progress
				v.findViewById(R.id.progressbar_layout).setVisibility(View.GONE);

				// display list
				final ListView placeListView = (ListView) v.findViewById(R.id.place_list);
				// A new adapter is built for each finished load, because the adapter does not
				// notify the list of changes.
				final PlaceListAdapter adapter = new PlaceListAdapter(placeList, distanceList);
				placeListView.setAdapter(adapter);
				placeListView.setVisibility(View.VISIBLE);
				placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
			        	  adapter.itemClicked(position);
			        }

			      });
				TextView placesAroundHeader = (TextView)v.findViewById(R.id.places_around_text);
				placesAroundHeader.setText(this.placesAroundHeader);

				// The clear button appears only when the reference point came from the stored
				// places-around location or the selected locality, the two cases the user can
				// clear.
				if(placesAroundShowClear) {
					clearShowPlacesAroundButton.setVisibility(View.VISIBLE);
					onClearShowPlacesAroundButtonVisible();
				} else {
					clearShowPlacesAroundButton.setVisibility(View.INVISIBLE);
					onClearShowPlacesAroundButtonInvisible();
				}
				v.findViewById(R.id.places_around_bar).setVisibility(View.VISIBLE);

				// if fast cache was used then reload positions in background
				if(beFast && (cacheStatus != PlaceListCache.NOTHING_REQUIRED)) {
					dataLoaderAsyncTask = new DataLoaderAsyncTask();
					dataLoaderAsyncTask.execute(false);
				} else {
					dataLoaderAsyncTask = null;
				}
			}
		}
	} // end DataLoaderAsyncTask

	/**
	 * Shows fixed lists handed over at construction; the observer methods do nothing, so new data
	 * appears only by setting a new adapter.
	 */
	private class PlaceListAdapter implements ListAdapter {
		private List<PlaceStructure> placeList;
		private List<String> distanceList;

		public PlaceListAdapter(List<PlaceStructure> placeList, List<String> distanceList) {
			this.placeList = placeList;
			this.distanceList = distanceList;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return placeList.size();
		}

		@Override
		public Object getItem(int position) {
			return placeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			PlaceStructure p = placeList.get(position);
			// Row ids are place ids, which is what hasStableIds returning true relies on.
			return p.id;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Rows are reused through a view holder stored as the tag, and the styling is applied
			// only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.place_list_item, null);

				viewHolder.icon = (ImageView) convertView.findViewById(R.id.place_icon);
				viewHolder.iconOuter = (FrameLayout) convertView.findViewById(R.id.place_icon_outer);
				viewHolder.name = (TextView) convertView.findViewById(R.id.place_name);
				viewHolder.description = (TextView) convertView.findViewById(R.id.place_description);
				viewHolder.distance = (TextView) convertView.findViewById(R.id.place_distance);
				convertView.setTag(viewHolder);

				StyleManager.listItem(convertView);
				StyleManager.imageFrame(viewHolder.iconOuter);
				StyleManager.listItemTitle(viewHolder.name);
				StyleManager.listItemSubTitle(viewHolder.description);
				StyleManager.listItemRigthText(viewHolder.distance);
			} else {
				viewHolder = ((ViewHolder) convertView.getTag());
			}

			PlaceStructure place = placeList.get(position);

			SQLitePlaceDAO placeDao = DAOFactory.getInstance().getPlaceDAO();
			SQLiteFileDAO fileDao =DAOFactory.getInstance().getFileDAO();

			// The place type gives both the description text and the icon; when no type is found
			// the description is cleared and the icon stays empty.
			PlaceTypeStructure placeType = placeDao.readPlaceTypeById(place.type_id);

			// A reused row still shows the previous place's icon, so the icon is cleared before
			// the new one is set.
			viewHolder.icon.setImageBitmap(null);
			viewHolder.icon.setBackgroundDrawable(null);
			viewHolder.name.setText(place.name);

			if (placeType != null) {
				viewHolder.description.setText(placeType.name.getString());
				Drawable icon = fileDao.readPlaceIcon(placeType.id);
				if (icon != null) {
					viewHolder.icon.setImageDrawable(icon);
				}
			} else {
				viewHolder.description.setText("");
			}
			viewHolder.distance.setText(distanceList.get(position));

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return placeList.size() < 1;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		/**
		 * Called from the click listener set in onPostExecute with the clicked position. It opens
		 * the detail screen with the place passed as an intent extra.
		 */
		public void itemClicked(int positon) {
			PlaceStructure place = placeList.get(positon);
			openPlaceDetail(place);
		}

		private class ViewHolder {
			ImageView icon;
			FrameLayout iconOuter;
			TextView name;
			TextView description;
			TextView distance;
		}
	} // end PlaceListAdapter

	private void openPlaceDetail(PlaceStructure place) {
		Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
		intent.putExtra(PlaceDetailActivity.INTENT_PLACE, place);
		startActivity(intent);
	}

	private void setEmptyViewVisible(boolean visible) {
		// Guards calls made before onActivityCreated has looked up the empty view.
		if (emptyView != null) {
			emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void applyApplicationConfig(ApplicationConfig conf) {
		// The bar and the empty button are found through getView, so this must run after the view
		// exists. invalidateViews redraws the rows already on screen.
		View v = getView();

		StyleManager.list(placeListView);
		StyleManager.placesAroundBar(v.findViewById(R.id.places_around_bar), (TextView)v.findViewById(R.id.places_around_text));
		StyleManager.button((Button)v.findViewById(R.id.place_list_emptyButton));

		placeListView.invalidateViews();
	}
}
