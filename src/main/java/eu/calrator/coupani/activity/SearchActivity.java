/*
 * Turns text typed into an action-bar search field into a server query and shows the results under
 * two tabs, one by name and one by locality. A text watcher starts a DataLoaderAsyncTask once the
 * input has at least MINIMAL_SEARCH_WORD_LENGTH characters. The task queries the server with the
 * coarse location, or the default one, and writes the two result lists into the shared
 * filteredData while setting filteredStatus; both are exposed through getters. Across a
 * configuration change, onSaveInstanceState stores the fragments, the active tab, the status and
 * the loaded flag, and justRotated lets the first text event after a restore skip a reload.
 */
package eu.calrator.coupani.activity;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.CapitalizingTextView;

import eu.calrator.coupani.fragment.FilteredLocalityListFragment;
import eu.calrator.coupani.fragment.FilteredPlaceListFragment;
import eu.calrator.coupani.server.ServerClient;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.FilteredData;
import eu.calrator.coupani.tool.CoordinateConvertor;
import eu.calrator.coupani.tool.LocationHelper;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.coupani.view.OnSizeChangedRelativeLayout;
import eu.calrator.vozejkmap.R;

import java.io.IOException;

public class SearchActivity extends BaseActivity {

	/**
	 * Values of filteredStatus: OK after a successful load, PROBLEM after an IOException, and
	 * SHORT_WORD both at start and while the input is shorter than MINIMAL_SEARCH_WORD_LENGTH.
	 */
	public static final int FILTERED_STATUS_OK = 1;
	public static final int FILTERED_STATUS_PROBLEM = 2;
	public static final int FILTERED_STATUS_SHORT_WORD = 3;

	private static final String ACTIVE_TAB = "active_tab";

	public static final String FILTERED_STATUS = "filtered_status";

	public static final String RELOADING_STATUS = "reloading_status";

	public static final int MINIMAL_SEARCH_WORD_LENGTH = 2;

	/**
	 * After onCreate, results are written into this one object through setLists and the field is
	 * not replaced, so a reference taken from getFilteredDataObservable keeps seeing later
	 * results.
	 */
	FilteredData filteredData = new FilteredData(null, null);

	private ActionBar.Tab byLocalityTab;

	private ActionBar.Tab byNameTab;

	private Fragment byLocalityFragment;

	private Fragment byNameFragment;
	private int filteredStatus;
	DataLoaderAsyncTask dataLoaderAsyncTask;

	private static final String PLACES_FRAGMENT_TAG = "byName";
	private static final String LOCALITIES_FRAGMENT_TAG = "byLocality";
	/**
	 * justRotated is set only when state is restored; loaded becomes true after a successful load
	 * and is cleared whenever a new search starts.
	 */
	private boolean justRotated = false;
	private boolean loaded = false;

	EditText searchBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, false, false, false);

		if (savedInstanceState == null) {
			filteredData = new FilteredData(null, null);
			filteredStatus = FILTERED_STATUS_SHORT_WORD;
		} else {
			justRotated = true;
			filteredStatus = savedInstanceState.getInt(FILTERED_STATUS);
			loaded = savedInstanceState.getBoolean(RELOADING_STATUS);

		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(R.drawable.noimage);

		actionBar.setCustomView(R.layout.action_bar_search_item);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		searchBar = (EditText) findViewById(R.id.search_bar);
		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// On the first text change after a restore, a saved successful load is reused as
				// it is; if the saved load had not finished, the code falls through and searches
				// again.
				if (justRotated) {
					// prevent searching after rotation
					justRotated = false;
					if (loaded) {
						// filteredData already saved
						return;
					}
				}

				// Example: "a" (1 character) cancels any running task and clears both lists with
				// status SHORT_WORD, while "ab" (2 characters) starts a search.
				if (s.toString().length() >= MINIMAL_SEARCH_WORD_LENGTH) {

					loaded = false;
					refresh(s.toString());

				} else {
					if (dataLoaderAsyncTask != null) {
						// A cancelled AsyncTask skips onPostExecute, so a late result cannot
						// refill the lists that were just cleared.
						dataLoaderAsyncTask.cancel(true);
					}
					hideProgressBar();

					filteredStatus = FILTERED_STATUS_SHORT_WORD;
					filteredData.setLists(null, null);
				}

			}
		});

		// restore saved fragments
		if (savedInstanceState != null) {
			// The fragments saved in onSaveInstanceState are handed to the tab listeners so the
			// tabs can reuse them.
			byNameFragment = getSupportFragmentManager().getFragment(
					savedInstanceState, PLACES_FRAGMENT_TAG);
			byLocalityFragment = getSupportFragmentManager().getFragment(
					savedInstanceState, LOCALITIES_FRAGMENT_TAG);
		}

		byNameTab = actionBar
				.newTab()
				.setCustomView(
						createTabView(R.string.search_activity_by_name))
				.setTabListener(
						new HomeActivity.TabListener<FilteredPlaceListFragment>(this,
								PLACES_FRAGMENT_TAG,
								FilteredPlaceListFragment.class,
								byNameFragment));
		actionBar.addTab(byNameTab);
		if (byNameFragment != null) {
			// onSaveInstanceState reads the fragment back from this tag when the field is null.
			byNameTab.setTag(byNameFragment);
		}

		byLocalityTab = actionBar
				.newTab()
				.setCustomView(
						createTabView(R.string.search_activity_by_locality))
				.setTabListener(
						new HomeActivity.TabListener<FilteredLocalityListFragment>(this,
								LOCALITIES_FRAGMENT_TAG,
								FilteredLocalityListFragment.class,
								byLocalityFragment));

		actionBar.addTab(byLocalityTab);
		if (byLocalityFragment != null) {
			byLocalityTab.setTag(byLocalityFragment);
		}

		// Each tab is selected once, in this order, so the by-name tab ends up selected by
		// default.
		actionBar.selectTab(byLocalityTab);
		actionBar.selectTab(byNameTab);

		if (savedInstanceState != null) {
			// The saved position follows the order the tabs were added: 0 is by name, 1 is by
			// locality.
			actionBar
					.selectTab(actionBar.getTabAt(savedInstanceState
							.getInt(ACTIVE_TAB)));
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (dataLoaderAsyncTask != null) {
			dataLoaderAsyncTask.cancel(true);
		}

		// save fragments
		byNameFragment = byNameFragment == null ? (FilteredPlaceListFragment) byNameTab
				.getTag() : byNameFragment;
		byLocalityFragment = byLocalityFragment == null ? (FilteredLocalityListFragment) byLocalityTab
				.getTag() : byLocalityFragment;

		if (byNameFragment != null) {
			// setRetainInstance(true) keeps the fragment instance across the configuration change.
			byNameFragment.setRetainInstance(true);
			getSupportFragmentManager().putFragment(outState,
					PLACES_FRAGMENT_TAG, byNameFragment);
		}

		if (byLocalityFragment != null) {
			byLocalityFragment.setRetainInstance(true);
			getSupportFragmentManager().putFragment(outState,
					LOCALITIES_FRAGMENT_TAG, byLocalityFragment);
		}

		outState.putInt(ACTIVE_TAB, getSupportActionBar().getSelectedTab()
				.getPosition());

		outState.putInt(FILTERED_STATUS, filteredStatus);
		// Read back in onCreate to decide whether the first text event after the restore reloads
		// the results.
		outState.putBoolean(RELOADING_STATUS, loaded);

		if (!loaded) {
			// stop to work in background
			if (dataLoaderAsyncTask != null) {
				dataLoaderAsyncTask.cancel(true);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A search that onSaveInstanceState cancelled loads again when the screen comes back.
		if (!loaded && dataLoaderAsyncTask != null && dataLoaderAsyncTask.isCancelled()) {
			refresh();
		}
	}

	/**
	 * Builds a tab's custom view. Clicks are passed to the parent view so that tapping the custom
	 * layout still acts on the tab. A size listener widens the underline to the layout's width,
	 * and StyleManager then styles the view.
	 */
	private View createTabView(int stringRs) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final OnSizeChangedRelativeLayout tabCustomView = (OnSizeChangedRelativeLayout) inflater
				.inflate(R.layout.ab_tab, null);

		tabCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewParent parent = v.getParent();
				if (parent == null || !(parent instanceof View)) {
					return;
				}
				((View) v.getParent()).performClick();
			}
		});

		tabCustomView.setOnSizeChangedListener(new View.OnClickListener() {
			@Override
			public void onClick(View relativeLayout) {
				relativeLayout.findViewById(R.id.bottom_underline2)
						.setMinimumWidth(relativeLayout.getWidth());
			}
		});

		CapitalizingTextView tabTextView = (CapitalizingTextView) tabCustomView
				.findViewById(R.id.text1);
		tabTextView.setTextCompat(getString(stringRs));

		View bottomUnderline = tabCustomView
				.findViewById(R.id.bottom_underline2);

		StyleManager.actionBarTab(tabCustomView, tabTextView, bottomUnderline);

		return tabCustomView;
	}

	private class DataLoaderAsyncTask extends
			AsyncTask<Boolean, Void, Exception> {

		/**
		 * Written on the background thread in doInBackground and read on the UI thread in
		 * onPostExecute.
		 */
		FilteredData filtered;
		String searchWord;

		public DataLoaderAsyncTask(String searchWord) {
			this.searchWord = searchWord;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		@Override
		protected Exception doInBackground(Boolean... params) {

			ServerClient sc = new ServerClient();
			Location myLocation = LocationHelper.getCoarseLocation();
			if (myLocation == null) {
				myLocation = LocationHelper.getDefaultLocation();
			}
			try {
				filtered = sc.loadFiltered(
						CoordinateConvertor.locationToPointF(myLocation),
						searchWord);
			} catch (IOException e) {
				// The IOException is returned instead of thrown, so onPostExecute sees a failure
				// as a non-null result. Other exception types are not caught here.
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			hideProgressBar();

			if (result != null) {
				filteredStatus = FILTERED_STATUS_PROBLEM;
				filteredData.setLists(null, null);
			} else {
				try {
					filteredStatus = FILTERED_STATUS_OK;
					filteredData.setLists(filtered.getLocalitiesList(),
							filtered.getPlacesList());

					loaded = true;
				} catch (NullPointerException e) {
					// nothing should happen
				}
			}

		}

	}

	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
		StyleManager.actionBarEditText(searchBar);
	}

	/**
	 * Runs the search again with the current text. Before onCreate has set searchBar, it does
	 * nothing.
	 */
	public void refresh() {
		if (searchBar != null)
			refresh(searchBar.getText().toString());
	}

	/**
	 * Example: typing "ab" and then "abc" starts a task for "ab" and then cancels it when the
	 * "abc" task starts, so only the "abc" result is applied.
	 */
	private void refresh(String searchWord) {

		if (searchWord == null || searchWord.length() < MINIMAL_SEARCH_WORD_LENGTH) {
			return;
		}

		if (dataLoaderAsyncTask != null) {
			dataLoaderAsyncTask.cancel(true);
			dataLoaderAsyncTask = null;
		}

		dataLoaderAsyncTask = new DataLoaderAsyncTask(searchWord);
		// The parameters are empty because doInBackground does not read them.
		dataLoaderAsyncTask.execute(new Boolean[0]);
	}

	public FilteredData getFilteredDataObservable() {
		return filteredData;
	}

	public int getFilteredStatus() {
		return filteredStatus;
	}

	/**
	 * Uses the same length threshold as the text watcher and refresh.
	 */
	public boolean isLongEnough() {
		return searchBar != null
				&& searchBar.getText().toString().length() >= MINIMAL_SEARCH_WORD_LENGTH;
	}
}
