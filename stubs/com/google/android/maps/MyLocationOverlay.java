// Stand-in for the Google Maps v1 add-on's MyLocationOverlay (the add-on is not served by any
// registry): while enabled it listens to the GPS provider and draws a blue dot at the latest fix.
// The compass is only a flag here; this stand-in draws no compass.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private GeoPoint myLocation;
	private boolean compassEnabled;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	/** Returns false when the GPS provider is off. */
	public boolean enableMyLocation() {
		// Only the GPS provider counts here. The add-on's overlay also uses the network provider
		// and succeeds when either one is on.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return false;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public boolean enableCompass() {
		compassEnabled = true;
		return true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null)
			return;
		Point at = mapView.getProjection().toPixels(myLocation, null);
		// No accuracy circle is drawn around the dot, unlike the add-on's overlay.
		canvas.drawCircle(at.x, at.y, 8, paint);
	}
}
