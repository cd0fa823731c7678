/*
 * Hosts the place list and the map as two action bar tabs and keeps the selected locality across
 * activity recreation. onCreate restores the locality, builds each tab with a custom view from
 * createTabView, and selects the tab named by the intent extra, if any. Each TabListener creates
 * its fragment on the tab's first selection, then only hides and shows it, and stores it as the
 * tab's tag. applyApplicationConfig and onActivityResult walk those tags to pass config and
 * results on to the tab fragments. The map fragment can switch back to the list through
 * showListTab.
 */
package eu.calrator.coupani.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.CapitalizingTextView;

import eu.calrator.coupani.fragment.BaseFragment;
import eu.calrator.coupani.fragment.PlaceListFragment;
import eu.calrator.coupani.fragment.PlaceMapFragment;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.structure.LocalityStructure;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.coupani.view.OnSizeChangedRelativeLayout;
import eu.calrator.vozejkmap.R;

public class HomeActivity extends BaseActivity implements PlaceMapFragment.PlaceMapFragmentListener {

	private static String SELECTED_LOCALITY_KEY = "selected_locality";

	public static final String INTENT_OPEN_ON_TAB = "open-on-tab";
	public static final int INTENT_OPEN_ON_TAB_LIST = 0;
	public static final int INTENT_OPEN_ON_TAB_MAP = 1;

	private ActionBar.Tab listTab;
	private ActionBar.Tab mapTab;

	private LocalityStructure selectedLocality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a recreated activity has a saved bundle; on first launch selectedLocality stays
		// null.
		if (savedInstanceState != null) {
			selectedLocality = savedInstanceState.containsKey(SELECTED_LOCALITY_KEY) ? (LocalityStructure) savedInstanceState
					.getParcelable(SELECTED_LOCALITY_KEY) : null;
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.setDisplayShowTitleEnabled(true);

		// The default of -1 matches neither tab constant, so without the extra neither select()
		// call below runs.
		int openOnTab = getIntent().getIntExtra(INTENT_OPEN_ON_TAB, -1);

		// The tags "list" and "map" let each TabListener find its fragment again when the fragment
		// manager restores it.
		listTab = actionBar.newTab().setCustomView(createTabView(R.string.global_button_list)).setTabListener(new TabListener<PlaceListFragment>(this, "list", PlaceListFragment.class));
		actionBar.addTab(listTab);
		if (openOnTab == INTENT_OPEN_ON_TAB_LIST) {
			listTab.select();
		}

		mapTab = actionBar.newTab().setCustomView(createTabView(R.string.global_button_map)).setTabListener(new TabListener<PlaceMapFragment>(this, "map", PlaceMapFragment.class));
		actionBar.addTab(mapTab);
		if (openOnTab == INTENT_OPEN_ON_TAB_MAP) {
			mapTab.select();
		}

	}

	private View createTabView(int gTextResId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the tab layout, sets its label and styles it through StyleManager.
		OnSizeChangedRelativeLayout tabCustomView = (OnSizeChangedRelativeLayout) inflater.inflate(R.layout.ab_tab, null);

		// forward clicks on the custom view to the enclosing tab view
		tabCustomView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The custom view sits inside the tab's own view, so passing the click to the
				// parent lets the action bar handle selection; before attachment there is no
				// parent and the click is ignored.
				ViewParent parent = v.getParent();
				if (parent == null) {
					return;
				}
				if (parent instanceof View) {
					((View) v.getParent()).performClick();
				}
			}
		});

		// An OnClickListener serves as the size-change callback; on each resize the underline gets
		// a minimum width equal to the tab's width.
		tabCustomView.setOnSizeChangedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.findViewById(R.id.bottom_underline2).setMinimumWidth(v.getWidth());
			}
		});

		CapitalizingTextView tabTextView = (CapitalizingTextView) tabCustomView.findViewById(R.id.text1);
		tabTextView.setTextCompat(getString(gTextResId));

		View bottomUnderline = tabCustomView.findViewById(R.id.bottom_underline2);

		StyleManager.actionBarTab(tabCustomView, tabTextView, bottomUnderline);

		return tabCustomView;
	}

	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {

		ActionBar ab = getSupportActionBar();
		// A tab has a tag only after its first selection, so fragments that were never shown are
		// skipped.
		for (int i = 0; i < ab.getTabCount(); i++) {
			Object fragment = ab.getTabAt(i).getTag();
			if (fragment != null && fragment instanceof BaseFragment) {
				((BaseFragment) fragment).applyApplicationConfig(conf);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ActionBar ab = getSupportActionBar();
		// Results reach the tab fragments only through this explicit forwarding loop.
		for (int i = 0; i < ab.getTabCount(); i++) {
			Object fragment = ab.getTabAt(i).getTag();
			if (fragment != null && fragment instanceof BaseFragment) {
				((Fragment) fragment).onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null locality is written as well, and onCreate then restores null.
		outState.putParcelable(SELECTED_LOCALITY_KEY, selectedLocality);
	}

	@Override
	public void showListTab() {
		listTab.select();
	}

	public LocalityStructure getSelectedLocality() {
		return selectedLocality;
	}

	public void setSelectedLocality(LocalityStructure selectedLocality) {
		this.selectedLocality = selectedLocality;
	}

	/**
	 * Binds one fragment class to a tab. On the first selection the fragment is added to
	 * android.R.id.content; after that it is only hidden and shown, so its state survives tab
	 * switches.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		/**
		 * With a fragment supplied, the first selection shows it instead of adding it, and sets it
		 * as the tab tag.
		 */
		public TabListener(Activity activity, String tag, Class<T> clz, Fragment fragment) {
			this(activity, tag, clz);
			this.mFragment = fragment;
		}

		public TabListener(Activity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;

			// After a recreation the fragment manager has already restored this tab's fragment: it
			// is used again, hidden until its tab is selected.
			FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
			mFragment = fm.findFragmentByTag(tag);
			if (mFragment != null) {
				fm.beginTransaction().hide(mFragment).commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			// For example, the map tab's first selection creates a PlaceMapFragment and adds it
			// under the tag "map".
			if (mFragment == null) {
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				ft.add(android.R.id.content, mFragment, mTag);
				tab.setTag(mFragment);
			} else {
				ft.show(mFragment);
				tab.setTag(mFragment);
				// Hiding and showing does not drive the fragment lifecycle, so onResume/onPause
				// are called directly to tell the fragment it became visible or hidden. A restored
				// fragment not resumed yet gets its own onResume later.
				if (mFragment.isResumed()) {
					mFragment.onResume();
				}
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

			// This mirrors the direct onResume call made on selection, so a hidden fragment is
			// told it is no longer visible.
			if (mFragment != null) {
				ft.hide(mFragment);
				mFragment.onPause();
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// do nothing

		}
	}

}
