/* Stand-in for the Google Maps v1 add-on (not served by any registry): a layer drawn on a MapView. */
package com.google.android.maps;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
