/*
 * Shows the fragment_map layout in a legacy Google Maps MapActivity that reports no route on the
 * map, and sends the menu key to the parent activity's options menu on Honeycomb and later.
 */
package eu.calrator.coupani.map.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.android.maps.MapActivity;

import eu.calrator.vozejkmap.R;

public class SupportMapActivity extends MapActivity {

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.fragment_map);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/*
	 * On Honeycomb and later, releasing the menu key opens the parent's options menu.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				getParent().openOptionsMenu();
				return true;
			}
		}
		// Menu key-down events and every other key fall through to the default handling.
		return super.dispatchKeyEvent(event);
	}

}
