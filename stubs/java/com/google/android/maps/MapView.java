/* Stand-in for the Google Maps v1 add-on (not served by any registry): a map view that draws its overlays (no tiles) and passes taps to them. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final GestureDetector detector;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return handleTap(e);
			}
		});
		detector.setIsLongpressEnabled(false);
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** Web-Mercator pixel of p in a world 256 * 2^z pixels wide: {x, y}. */
	static double[] worldPixel(GeoPoint p, int z) {
		double size = 256.0 * Math.pow(2, z);
		double lat = Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		double x = (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * size;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	/**
	 * The view pixel of p: its world pixel minus the centre's, plus half the view's size. Used for
	 * drawing, hit-testing and by BalloonItemizedOverlay to place its balloon.
	 */
	public Point toPixels(GeoPoint p) {
		double[] w = worldPixel(p, zoom);
		double[] c = worldPixel(center, zoom);
		return new Point((int) Math.round(w[0] - c[0]) + getWidth() / 2,
				(int) Math.round(w[1] - c[1]) + getHeight() / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// overlays go under the child views (balloons)
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}

	/** The topmost item marker under the tap gets it; otherwise onSingleTap is asked. */
	private boolean handleTap(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) instanceof ItemizedOverlay) {
				ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) list.get(i);
				int index = overlay.hitTest(this, x, y);
				if (index >= 0) {
					overlay.onTap(index);
					return true;
				}
			}
		}
		return onSingleTap(e);
	}

	/** Called for a single tap that no overlay item took. */
	protected boolean onSingleTap(MotionEvent e) {
		return false;
	}
}
