// Stand-in for the Google Maps v1 add-on's Projection (the add-on is not served by any registry):
// converts between GeoPoints and the MapView's pixels from its current centre and zoom level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double scale = mapView.pixelsPerMicrodegree();
		GeoPoint centre = mapView.getMapCenter();
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - centre.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - centre.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = mapView.pixelsPerMicrodegree();
		GeoPoint centre = mapView.getMapCenter();
		return new GeoPoint(
				(int) Math.round(centre.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale),
				(int) Math.round(centre.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale));
	}
}
