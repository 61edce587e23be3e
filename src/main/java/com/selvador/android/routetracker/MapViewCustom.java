package com.selvador.android.routetracker;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

public class MapViewCustom {
	String tableName = "route";
	MapView mapView;

	public MapViewCustom(String tableName, MapView mapView) {
		this.tableName = tableName;
		this.mapView = mapView;
	}

	public void showFullRoute() {
		// An empty table leaves the map unchanged.
		if (WorkoutDetails.dbHandler.getPointCount(tableName) > 0) {

			// Degrees become microdegrees, the unit GeoPoint uses, e.g. 51.5 -> 51500000.
			// Latitudes go into left/right and longitudes into bottom/top, matching
			// zoomToSpan(lat, lon) and GeoPoint(lat, lon).
			int left = (int) (WorkoutDetails.dbHandler
					.getMinimumLatitude(tableName) * 1E6);
			int right = (int) (WorkoutDetails.dbHandler
					.getMaximumLatitude(tableName) * 1E6);
			int bottom = (int) (WorkoutDetails.dbHandler
					.getMinimumLongitude(tableName) * 1E6);
			int top = (int) (WorkoutDetails.dbHandler
					.getMaximumLongitude(tableName) * 1E6);
			MapController mapController = mapView.getController();
			mapController.zoomToSpan(right - left, top - bottom);
			mapController.animateTo(new GeoPoint((left + right) / 2,
					(bottom + top) / 2));
		}

	}
}
