// Stand-in for the Google Maps v1 add-on's MapController (the add-on is not served by any
// registry): moves and zooms its MapView; animateTo moves at once.
package com.google.android.maps;

/**
 * Offers no zoomIn, zoomOut or scrollBy, which the add-on's MapController has.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.centre = point;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.pendingSpan = null;
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	/** Picks the closest zoom at which both spans (microdegrees) fit the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			// Not laid out yet: the view applies the span once it has a size.
			mapView.pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		int z = MapView.MAX_ZOOM;
		while (z > MapView.MIN_ZOOM
				&& (latSpanE6 * MapView.pixelsPerMicrodegree(z) > mapView.getHeight()
				|| lonSpanE6 * MapView.pixelsPerMicrodegree(z) > mapView.getWidth()))
			z--;
		setZoom(z);
	}
}
