/*
 * Lists the localities in SearchActivity's filtered data and turns a tap into a map location. The
 * fragment observes the activity's FilteredData: each update swaps in a new adapter over the
 * received list, keeps that list for rebuilding the view, and refreshes the empty-view text from
 * the activity's filtered status. A tap starts LocalityDetailLoader, which loads the locality's
 * detail through ServerClient off the UI thread. On success the activity either stores the
 * locality as the place-around setting or returns its coordinates to its caller, then finishes;
 * onPause cancels a pending loader.
 */
package eu.calrator.coupani.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.activity.SearchActivity;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.FilteredData;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.tool.CoordinateConvertor;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FilteredLocalityListFragment extends BaseFragment implements Observer {

	private ListView localityListView;
	Button emptyButton;
	TextView emptyText;
	
	/**
	 * Adapter over a list held by reference that ignores data-set observers, so the ListView never
	 * hears of changes and the fragment installs a new adapter instead.
	 */
	private class LocalityListAdapter implements ListAdapter {

		private List<LocalityStructure> localityList;

		public LocalityListAdapter(List<LocalityStructure> localityList) {
			this.localityList = localityList;
		}

		// ----- ListAdapter implementation -----

		public int getCount() {
			// A null list gives zero rows.
			return localityList == null ? 0 : localityList.size();
		}

		public Object getItem(int position) {
			return localityList.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public int getItemViewType(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder; 
			
			// A new row view is inflated, looked up and styled once, with its ViewHolder stored as
			// the tag; a recycled view reuses that holder, so only the name is rebound.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.locality_list_item, null);
				
				viewHolder.name = (TextView)convertView.findViewById(R.id.locality_name);
				
				convertView.setTag(viewHolder);
				
				StyleManager.listItem(convertView);
				StyleManager.listItemTitle(viewHolder.name);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			LocalityStructure locality = localityList.get(position); 
			
			viewHolder.name.setText(locality.name);			
			
			return convertView;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isEmpty() {
			return localityList.size() < 1;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			// not used
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			// not used
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public List<LocalityStructure> getLocalityList() {
			return localityList;
		}

		public void itemClicked(int index) {
			LocalityStructure locality = localityList.get(index);
			// The loader is kept in a field so onPause can cancel it; an earlier tap's loader is
			// cancelled so only the last tapped locality is used.
			if ( localityDetailLoader != null ) {
				localityDetailLoader.cancel(true);
			}
			localityDetailLoader = new LocalityDetailLoader(locality);
			localityDetailLoader.execute("");
		}
		
		private class ViewHolder {
			TextView name;
		}
		
	}
	
	/**
	 * Runs after onCreateView, so getView() holds the inflated layout here.
	 */
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		
		pageView("/search-locality-list");
 	    
 	    setHasOptionsMenu(true);
		
		View v = getView();
		
		localityListView = (ListView)v.findViewById(R.id.filtered_locality_list);
		emptyText = (TextView)v.findViewById(R.id.filtered_locality_emptyText);
		emptyButton = (Button)v.findViewById(R.id.filtered_locality_emptyReloadButton);
		emptyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reload button asks SearchActivity to run the search again; the cast assumes
				// that host.
				SearchActivity activity = (SearchActivity)getActivity();
				if ( activity != null ) {
					activity.refresh();
				}
				
			}
		});
		// localities outlives onDestroyView, so a recreated view gets back the last list received
		// by update().
		if (localities  != null) {
			final LocalityListAdapter adapter = new LocalityListAdapter(localities);
			localityListView.setAdapter(adapter);
			activateAdapterClick(adapter);
		}
		// The ListView shows this view in place of the list while the adapter has no rows.
		localityListView.setEmptyView(v.findViewById(R.id.filtered_locality_emptyView));
		
		// From here on, FilteredData changes reach update().
		if ( getActivity() != null ) {
			((SearchActivity)getActivity()).getFilteredDataObservable().addObserver(this);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filtered_locality_list, container, false);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A cancelled AsyncTask skips onPostExecute, so a load that ends while the fragment is
		// paused neither finishes the activity nor touches the config.
		if ( localityDetailLoader != null ) {
			localityDetailLoader.cancel(true);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Nulled so update() and refreshEmptyView() see that the view is gone and skip their work.
		emptyText = null;
		emptyButton = null;
		localityListView = null;
		
	}

	/**
	 * Last list passed in by update(); onActivityCreated reads it to rebuild the adapter.
	 */
	private List<LocalityStructure> localities;
	
	
	@Override
	public void applyApplicationConfig(ApplicationConfig conf) {
 	    // Called from onStart, which follows onActivityCreated, so the views are set;
 	    // invalidateViews then redraws rows in the new style.
 	    StyleManager.list(localityListView);
 	    
 	    StyleManager.button(emptyButton);
 	    
 	    localityListView.invalidateViews();
	}
	
	@Override
	public void update(Observable observable, Object data) {

		// Without a view the update is dropped entirely, including the stored list.
		if ( localityListView != null ) {
			List<LocalityStructure> localities = ((FilteredData) observable).getLocalitiesList();

			// A null list means no result. The current adapter's list is cleared in place and
			// rewrapped, so for example 5 shown localities drop to 0 and the empty view appears.
			// With no adapter yet, localities stays null.
			if (localities  == null) {
				LocalityListAdapter adapter = (LocalityListAdapter)localityListView.getAdapter();
				if (adapter != null) {
					localities = adapter.getLocalityList();
					localities.clear();
					final LocalityListAdapter newAdapter = new LocalityListAdapter(localities);
					localityListView.setAdapter(newAdapter);
				}
			} else {
				final LocalityListAdapter adapter = new LocalityListAdapter(localities);
				localityListView.setAdapter(adapter);
				activateAdapterClick(adapter);
			}
			
			// Keeps even a cleared or null list, so a rebuilt view shows the same state.
			this.localities = localities;
			
			refreshEmptyView();
		}
		
	}

	/**
	 * The listener holds the adapter given here, so it is reinstalled each time update() sets an
	 * adapter with data.
	 */
	private void activateAdapterClick(final LocalityListAdapter adapter) {
		localityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				adapter.itemClicked(position);
				
			}
			
		});
	}
	
 	/**
 	 * Background load whose result is the IOException it caught, or null on success; onPostExecute
 	 * runs on the UI thread and branches on that.
 	 */
 	private class LocalityDetailLoader extends AsyncTask<String, Void, Exception> {
		
 		LocalityStructure locality;
 		
 		public LocalityDetailLoader(LocalityStructure locality) {
 			this.locality = locality;
 		}
 		
 		@Override
 		protected void onPreExecute() {
 			showProgressBar();
 		}

 		@Override
 		protected Exception doInBackground(String... params) {

 			IOException excetpion = null;
 			
 			ServerClient sc = new ServerClient();
 			try {
 				// Works on the same locality object whose coordinate onPostExecute later reads.
 				sc.loadLocalityDetail(locality);
 			} catch (IOException e) {
 				excetpion = e;
 			}

 			return excetpion;
 		}

 		@Override
 		protected void onPostExecute(Exception result) {

 			// On failure the progress bar is hidden and a toast shown; the activity stays open for
 			// another tap.
 			if ( result != null ) {
 				hideProgressBar();
 				Toast.makeText(getActivity(), R.string.search_activity_loading_locality_coordinates_problem, Toast.LENGTH_LONG).show();
 			} else {
 			
 				// getCallingActivity() is null unless the activity was started for a result, so a
 				// plain launch stores the locality's name and location as the place-around
 				// setting.
 				if ( getActivity().getCallingActivity() == null ) {
 					MyApplication.getInstance().getConfig().setShowPlacesAround(
 							locality.name, 
 							CoordinateConvertor.pointFToLocation(locality.coordinate));
 				} else {
 					// return the locality position to the calling activity
 					Intent intent = getActivity().getIntent();
 					intent.putExtra(HomeActivity.INTENT_OPEN_ON_TAB, HomeActivity.INTENT_OPEN_ON_TAB_MAP);
 					intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_X, locality.coordinate.x);
 					intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, locality.coordinate.y);
 					intent.putExtra(PlaceMapFragment.INTENT_ZOOM_TO, 12);
 					getActivity().setResult(Activity.RESULT_OK, intent);
 				}
 				
 				hideProgressBar();
 				
 				// Both success branches close the search screen.
 				getActivity().finish();
 			}
 			
 		}
 	}
	
 	/**
 	 * Loader from the latest tap, kept so itemClicked and onPause can cancel it.
 	 */
 	private LocalityDetailLoader localityDetailLoader;
 	
	/**
	 * Maps SearchActivity's filtered status to the empty-view text. Only FILTERED_STATUS_PROBLEM shows the reload
	 * button. Any other status leaves the text and button as they were.
	 */
	private void refreshEmptyView() {
		SearchActivity activity = (SearchActivity) getActivity();
		// The activity is null once detached and the views are null after onDestroyView; either
		// case skips the update.
		if ( ( activity != null ) && (emptyButton != null) && (emptyText != null)) {
			switch (activity.getFilteredStatus()) {
			case SearchActivity.FILTERED_STATUS_SHORT_WORD:
				emptyText.setText(R.string.search_activity_empty_short_word);
				emptyButton.setVisibility(View.GONE);
				break;
			case SearchActivity.FILTERED_STATUS_PROBLEM:
				emptyText.setText(R.string.search_activity_empty_problem);
				emptyButton.setVisibility(View.VISIBLE);
				break;
			case SearchActivity.FILTERED_STATUS_OK:
				emptyText.setText(R.string.search_activity_empty_ok_place);
				emptyButton.setVisibility(View.GONE);
				break;
			}
		}
	}

}
