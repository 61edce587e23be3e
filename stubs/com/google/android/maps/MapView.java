// Stand-in for the Google Maps v1 add-on's MapView (the add-on and its map tiles are not served by
// any registry): a plain map renderer. It keeps its centre, zoom level, satellite flag and
// overlays, projects GeoPoints linearly (the world is 256 * 2^zoom pixels wide), fills its area
// with a flat colour instead of tiles and draws its overlays on top. A clickable map pans on drag
// and passes taps to its overlays, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	GeoPoint centre = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	int[] pendingSpan;
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite;
	private ZoomControls zoomControls;
	private float lastX, lastY;
	private boolean dragging;

	/**
	 * No apiKey attribute is read and any Context is accepted. The add-on's MapView requires an
	 * API key and a MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return centre;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / pixelsPerMicrodegree());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / pixelsPerMicrodegree());
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** Zoom buttons for the caller to place; they zoom this map one level in or out. */
	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom - 1);
				}
			});
		}
		return zoomControls;
	}

	static double pixelsPerMicrodegree(int zoomLevel) {
		return 256.0 * (1 << zoomLevel) / 360e6;
	}

	double pixelsPerMicrodegree() {
		return pixelsPerMicrodegree(zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (pendingSpan != null && w > 0 && h > 0)
			controller.zoomToSpan(pendingSpan[0], pendingSpan[1]);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The map holds no child views.
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(52, 70, 52) : Color.rgb(236, 232, 222));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		float dx = event.getX() - lastX, dy = event.getY() - lastY;
		// Only single-finger drag and tap are handled. The add-on's map also zooms on double tap
		// and pinch.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging || Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
				centre = projection.fromPixels((int) (getWidth() / 2f - dx), (int) (getHeight() / 2f - dy));
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).onTap(p, this))
						break;
			}
			break;
		}
		return true;
	}
}
