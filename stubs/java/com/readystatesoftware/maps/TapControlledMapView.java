/* Stand-in for android-mapviewballoons (not served by any registry): a MapView that passes taps hitting no pin to a listener. */
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {
	private OnSingleTapListener singleTapListener;

	public TapControlledMapView(Context context) {
		super(context);
	}

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}

	@Override
	protected boolean onSingleTap(MotionEvent e) {
		return singleTapListener != null && singleTapListener.onSingleTap(e);
	}
}
