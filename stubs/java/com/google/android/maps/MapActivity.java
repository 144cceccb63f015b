/* Stand-in for the Google Maps v1 add-on (not served by any registry): the base activity of map screens. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
