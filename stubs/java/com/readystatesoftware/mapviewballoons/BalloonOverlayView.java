/* Stand-in for android-mapviewballoons (not served by any registry): a clickable balloon whose content subclasses inflate and fill. */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.maps.OverlayItem;

public abstract class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private final LinearLayout container;

	/** The bottom offset is applied by BalloonItemizedOverlay when it places the balloon. */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		setupView(context, container);
		addView(container, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setClickable(true);
	}

	/** Inflates the balloon's content into parent. */
	protected abstract void setupView(Context context, ViewGroup parent);

	/** Fills the content in parent from item. */
	protected abstract void setBalloonData(Item item, ViewGroup parent);

	public void setData(Item item) {
		setBalloonData(item, container);
	}
}
