// Stand-in for the Google Maps v1 add-on's Overlay (the add-on is not served by any registry):
// something a MapView draws over the map and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap at p was handled, so overlays below do not see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
