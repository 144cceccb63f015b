/* Stand-in for android-mapviewballoons (not served by any registry): told of map taps that hit no pin. */
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {
	boolean onSingleTap(MotionEvent e);
}
