/* Stand-in for the Google Maps v1 add-on (not served by any registry): an overlay of pins sharing one marker. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so the drawable is centred on the item's point. */
	protected static Drawable boundCenter(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h / 2, w / 2, h / 2);
		return balloon;
	}

	/** Reads size() and createItem(i) into the item list. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public Item getItem(int position) {
		return items.get(position);
	}

	/** Nothing here keeps a focused item. */
	protected void setLastFocusedIndex(int i) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (markerBounds() == null) {
			return;
		}
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** Index of the topmost item whose marker contains the view pixel (x, y), or -1. */
	int hitTest(MapView mapView, int x, int y) {
		Rect bounds = markerBounds();
		if (bounds == null) {
			return -1;
		}
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			if (bounds.contains(x - p.x, y - p.y)) {
				return i;
			}
		}
		return -1;
	}

	/** The marker's bounds around the point; without bounds it is centred on the point's bottom. */
	private Rect markerBounds() {
		if (defaultMarker == null) {
			return null;
		}
		if (defaultMarker.getBounds().isEmpty()) {
			int w = defaultMarker.getIntrinsicWidth();
			int h = defaultMarker.getIntrinsicHeight();
			defaultMarker.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return defaultMarker.getBounds();
	}
}
