// Plain stand-in of the Google Maps add-on's MapActivity (the add-on is not in any registry):
// a plain Activity that may hold a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
