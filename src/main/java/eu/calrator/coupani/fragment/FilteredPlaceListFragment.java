/*
 * Lists the places in SearchActivity's filtered data and opens or returns the tapped one. The
 * fragment observes the activity's FilteredData: each update swaps in a new adapter over the
 * received list, keeps that list for rebuilding the view, and refreshes the empty-view text from
 * the activity's filtered status. Each row is bound with the place's type name and icon, read
 * through DAOFactory's DAOs. A tap opens PlaceDetailActivity on a plain launch, or returns the
 * place's coordinates to the activity's caller and finishes.
 */
package eu.calrator.coupani.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.calrator.coupani.activity.HomeActivity;
import eu.calrator.coupani.activity.PlaceDetailActivity;
import eu.calrator.coupani.activity.SearchActivity;
import eu.calrator.coupani.dao.DAOFactory;
import eu.calrator.coupani.dao.sqlite.SQLiteFileDAO;
import eu.calrator.coupani.dao.sqlite.SQLitePlaceDAO;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.FilteredData;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.structure.PlaceTypeStructure;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FilteredPlaceListFragment extends BaseFragment implements Observer {

	private ListView placeListView;
	Button emptyButton;
	TextView emptyText;
	
	/**
	 * Adapter over a list held by reference that ignores data-set observers; new data arrives as a
	 * new adapter.
	 */
	private class PlaceListAdapter implements ListAdapter {

		private List<PlaceStructure> placeList;

		public PlaceListAdapter(List<PlaceStructure> placeList) {
			this.placeList = placeList;
		}

		// ----- ListAdapter implementation -----

		public int getCount() {
			return placeList.size();
		}

		public Object getItem(int position) {
			return placeList.get(position);
		}
		
		public long getItemId(int position) {
			// Ids come from each place's own id, matching hasStableIds() returning true.
			return placeList.get(position).id;
		}
		
		public int getItemViewType(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder; 
			
			// New row views are inflated and styled once, with their ViewHolder tagged on;
			// recycled views reuse it and are only rebound.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.place_list_item, null);
				
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.place_icon);
				viewHolder.iconOuter = (FrameLayout)convertView.findViewById(R.id.place_icon_outer);
				viewHolder.name = (TextView)convertView.findViewById(R.id.place_name);
				viewHolder.description = (TextView)convertView.findViewById(R.id.place_description);
				viewHolder.distance = (TextView)convertView.findViewById(R.id.place_distance);
				
				convertView.setTag(viewHolder);
				
				StyleManager.listItem(convertView);
				StyleManager.imageFrame(viewHolder.iconOuter);
				StyleManager.listItemTitle(viewHolder.name);				
				StyleManager.listItemSubTitle(viewHolder.description);
				StyleManager.listItemRigthText(viewHolder.distance);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			PlaceStructure place = placeList.get(position); 
			
			// The place type and icon are read through the DAOs on every bind, on the UI thread.
			SQLitePlaceDAO placeDao = DAOFactory.getInstance().getPlaceDAO();
			SQLiteFileDAO fileDao = DAOFactory.getInstance().getFileDAO();
			
			PlaceTypeStructure placeType = placeDao.readPlaceTypeById(place.type_id);
			
			// A recycled row may still show the previous place's icon, so it is cleared first; a
			// new icon is set only when the type has one.
			viewHolder.icon.setImageBitmap(null);
			viewHolder.icon.setBackgroundDrawable(null);
			
			viewHolder.name.setText(place.name);			

			if ( placeType != null ) {
				viewHolder.description.setText(placeType.name.getString());
				
				Drawable icon = fileDao.readPlaceIcon(placeType.id);
				if ( icon != null ) {
					viewHolder.icon.setImageDrawable(icon);
				}
				
			} else {
				// Cleared for the same reason when the type id matches no place type.
				viewHolder.description.setText("");
			}
			
			// A null distance shows as blank.
			viewHolder.distance.setText ( place.distance == null ? "" : place.distance);
			
			return convertView;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isEmpty() {
			return placeList.size() < 1;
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

		public List<PlaceStructure> getPlaceList() {
			return placeList;
		}

		public void itemClicked(int index) {
			PlaceStructure place = placeList.get(index);
			
			// getCallingActivity() is null unless the activity was started for a result. A plain
			// launch opens the place detail; otherwise the activity's own intent becomes the
			// result, pointing the caller's map tab at the place at zoom 15.
			if ( getActivity().getCallingActivity() == null ) {
				openPlaceDetail(place);
			} else {
				// return the place position to the calling activity
				Intent intent = getActivity().getIntent();
				intent.putExtra(HomeActivity.INTENT_OPEN_ON_TAB, HomeActivity.INTENT_OPEN_ON_TAB_MAP);
				intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_X, place.coordinate.x);
				intent.putExtra(PlaceMapFragment.INTENT_CENTER_TO_Y, place.coordinate.y);
				intent.putExtra(PlaceMapFragment.INTENT_ZOOM_TO, 15);
				getActivity().setResult(Activity.RESULT_OK, intent);
				// Finishing delivers the result set just above to the caller.
				getActivity().finish();
			}
			
		}
		
		private class ViewHolder {
			ImageView icon;
			FrameLayout iconOuter;
			TextView name;
			TextView description;
			TextView distance;
		}
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		
		pageView("/search-place-list");
		
 	    setHasOptionsMenu(true);

		
		View v = getView();
		
		placeListView = (ListView)v.findViewById(R.id.filtered_place_list);
		emptyText = (TextView)v.findViewById(R.id.filtered_place_emptyText);
		emptyButton = (Button)v.findViewById(R.id.filtered_place_emptyReloadButton);
		// The reload button asks SearchActivity to run the search again; the cast assumes that
		// host.
		emptyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity activity = (SearchActivity)getActivity();
				if ( activity != null ) {
					activity.refresh();
				}
				
			}
		});
		// places outlives onDestroyView, so a recreated view gets back the last list from
		// update().
		if (places  != null) {
			final PlaceListAdapter adapter = new PlaceListAdapter(places);
			placeListView.setAdapter(adapter);
			activateAdapterClick(adapter);
		}
		// Shown by the ListView in place of the list while the adapter has no rows.
		placeListView.setEmptyView(v.findViewById(R.id.filtered_place_emptyView));
		
		// From here on, FilteredData changes reach update().
		SearchActivity activity = (SearchActivity) getActivity();
		if ( activity != null ) {
			activity.getFilteredDataObservable().addObserver(this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filtered_place_list, container, false);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Nulled so update() and refreshEmptyView() treat the view as gone.
		emptyText = null;
		emptyButton = null;
		placeListView = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The places list is not written to the Bundle; it lives only in the fragment instance.
		super.onSaveInstanceState(outState);
		
	}
	
	/**
	 * The whole place goes to the detail screen as an extra under INTENT_PLACE.
	 */
	private void openPlaceDetail(PlaceStructure place) {
		Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
		intent.putExtra(PlaceDetailActivity.INTENT_PLACE, place);
		startActivity(intent);
	}

	@Override
	public void applyApplicationConfig(ApplicationConfig conf) {
		// Called from onStart, after onActivityCreated has set the views; invalidateViews redraws
		// rows in the new style.
		StyleManager.list(placeListView);
		
		StyleManager.button(emptyButton);
		
		placeListView.invalidateViews();
	}
	
	@Override
	public void update(Observable observable, Object data) {

		// Without a view the update is dropped, including the stored list.
		if ( placeListView != null ) {
			List<PlaceStructure> places = ((FilteredData) observable).getPlacesList();

			// No result: the current adapter's list is cleared in place and rewrapped, so for
			// example 8 shown places drop to 0 and the empty view appears. With no adapter yet,
			// places stays null.
			if (places  == null) {
				PlaceListAdapter adapter = (PlaceListAdapter)placeListView.getAdapter();
				if (adapter != null) {
					places = adapter.getPlaceList();
					places.clear();
					final PlaceListAdapter newAdapter = new PlaceListAdapter(places);
					placeListView.setAdapter(newAdapter);
				}
			} else {
				final PlaceListAdapter adapter = new PlaceListAdapter(places);
				placeListView.setAdapter(adapter);
				activateAdapterClick(adapter);
			}
			
			// Stored so onActivityCreated can rebuild the adapter after the view is recreated.
			this.places = places;
			
			refreshEmptyView();
		}
		
	}

	/**
	 * The listener holds this adapter, so it is reinstalled whenever update() installs one with
	 * data.
	 */
	private void activateAdapterClick(final PlaceListAdapter adapter) {
		placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				adapter.itemClicked(position);
				
			}
			
		});
	}
	
	/**
	 * Last list passed in by update().
	 */
	List<PlaceStructure> places;
	
	
	
	
	/**
	 * Maps SearchActivity's filtered status to the empty-view text. Only FILTERED_STATUS_PROBLEM shows the reload
	 * button. Any other status leaves the text and button as they were.
	 */
	private void refreshEmptyView() {
		SearchActivity activity = (SearchActivity) getActivity();
		// Skipped when detached or after onDestroyView, when the activity or the views are null.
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
