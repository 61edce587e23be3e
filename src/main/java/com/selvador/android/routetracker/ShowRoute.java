/*
 * An overlay that draws one straight segment between two fixed GeoPoints in a single colour.
 */
package com.selvador.android.routetracker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One segment of a route, drawn as a line between two points in the given colour. The points are
 * projected on each draw, so the line follows the map when it pans or zooms.
 */
public class ShowRoute extends Overlay {
	private GeoPoint startPoint;
	private GeoPoint endPoint;
	private int color;

	public ShowRoute(GeoPoint startPoint, GeoPoint endPoint, int color) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// toPixels fills the given Point objects in place, which is why they are created empty
		// first.
		Point start = new Point();
		Point end = new Point();
		mapView.getProjection().toPixels(startPoint, start);
		mapView.getProjection().toPixels(endPoint, end);

		Paint paint = new Paint();
		paint.setColor(color);
		// Round caps add half the 5-pixel stroke past each end, so consecutive segments that meet
		// at a shared point join without a visible gap.
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(start.x, start.y, end.x, end.y, paint);
	}
}
