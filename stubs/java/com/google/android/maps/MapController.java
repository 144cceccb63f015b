/* Stand-in for the Google Maps v1 add-on (not served by any registry): moves and zooms its MapView. */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Zoom is clamped to 1..21. */
	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
	}

	/** Picks the largest zoom at which the span around the centre fits the view (256 px before layout). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 256;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 256;
		GeoPoint c = mapView.center;
		GeoPoint sw = new GeoPoint(c.getLatitudeE6() - latSpanE6 / 2, c.getLongitudeE6() - lonSpanE6 / 2);
		GeoPoint ne = new GeoPoint(c.getLatitudeE6() + latSpanE6 / 2, c.getLongitudeE6() + lonSpanE6 / 2);
		int z = 21;
		while (z > 1) {
			double[] a = MapView.worldPixel(sw, z);
			double[] b = MapView.worldPixel(ne, z);
			if (Math.abs(b[0] - a[0]) <= width && Math.abs(b[1] - a[1]) <= height) {
				break;
			}
			z--;
		}
		setZoom(z);
	}
}
