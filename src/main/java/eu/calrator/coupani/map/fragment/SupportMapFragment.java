/*
 * Embeds a map activity in a fragment through a LocalActivityManager the fragment owns. onCreate
 * creates the manager, onCreateView starts the activity and returns its window's decor view, and
 * each later lifecycle callback is forwarded after the fragment's own. The manager must exist
 * before onCreateView, so onCreate has to run first. Subclasses reach the map through getMapView
 * once the view exists.
 */
package eu.calrator.coupani.map.fragment;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

import eu.calrator.coupani.fragment.BaseFragment;
import eu.calrator.vozejkmap.R;

/**
 * A fragment showing a map: a MapView can only live in a MapActivity, so this fragment runs
 * SupportMapActivity inside its own activity, shows that activity's window as its view, and
 * passes its lifecycle on to it.
 */
public abstract class SupportMapFragment extends BaseFragment {
	private static final String MAP_ACTIVITY_ID = "map";
	
	private LocalActivityManager localActivityManager;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Single mode: the manager keeps at most one of its activities resumed, which is all this
		// fragment needs.
		localActivityManager = new LocalActivityManager(getActivity(), true);
		// No saved state is handed to the embedded activity, so it always starts fresh.
		localActivityManager.dispatchCreate(null);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Starting again under the same id with an equal intent gives back the window of the
		// activity already running, not a new one; that is why the view may still have a parent.
		final View view = localActivityManager.startActivity(MAP_ACTIVITY_ID, new Intent(getActivity(), SupportMapActivity.class)).getDecorView();
		// A window's decor view hides its views from findViewById of the views around it; this one
		// must not, so that getView().findViewById finds the views of the map's layout.
		view.setIsRootNamespace(false);
		// A view made again (after the fragment was detached) may still sit in its old parent.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		localActivityManager.dispatchResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the embedded activity whether the host is going away for good.
		localActivityManager.dispatchPause(getActivity().isFinishing());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		localActivityManager.dispatchStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The same finishing flag decides whether the embedded activity is finished or only
		// destroyed.
		localActivityManager.dispatchDestroy(getActivity().isFinishing());
	}
	
	/**
	 * The MapView of the map's layout; valid from onCreateView on.
	 */
	public MapView getMapView() {
		// getView is null before onCreateView returns and after the view is destroyed, so this
		// call throws then.
		return (MapView) getView().findViewById(R.id.mapview);
	}
}
