/* Stand-in for android-mapviewballoons (not served by any registry): an ItemizedOverlay that shows a balloon above a tapped pin. */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private final int balloonBottomOffset;
	private BalloonOverlayView<Item> balloonView;
	private int currentIndex;
	private Item currentItem;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		balloonBottomOffset = defaultMarker.getIntrinsicHeight();
	}

	public MapView getMapView() {
		return mapView;
	}

	/** How far above the item's point the balloon's bottom sits: the marker's height. */
	public int getBalloonBottomOffset() {
		return balloonBottomOffset;
	}

	protected abstract BalloonOverlayView<Item> createBalloonOverlayView();

	/** Called when the balloon shown for item is clicked. */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	public void hideAllBalloons() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	/** Shows the balloon for the item at index, centred above its point. */
	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		currentItem = getItem(index);
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBalloonTap(currentIndex, currentItem);
				}
			});
		}
		balloonView.setData(currentItem);
		balloonView.setVisibility(View.VISIBLE);

		balloonView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Point p = mapView.toPixels(currentItem.getPoint());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = p.x - balloonView.getMeasuredWidth() / 2;
		params.topMargin = p.y - balloonBottomOffset - balloonView.getMeasuredHeight();
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		return true;
	}
}
