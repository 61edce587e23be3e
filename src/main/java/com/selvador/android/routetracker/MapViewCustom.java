/*
 * Fits the map view to a recorded route by reading the route's latitude and longitude bounds from
 * the shared database handler, zooming to that span and centering on it.
 */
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
		// With no points stored, the map is left as it is.
		if (WorkoutDetails.dbHandler.getPointCount(tableName) > 0) {

			// Degrees become microdegrees, the unit GeoPoint uses, e.g. 51.5 -> 51500000.
			int minLatitudeE6 = (int) (WorkoutDetails.dbHandler
					.getMinimumLatitude(tableName) * 1E6);
			int maxLatitudeE6 = (int) (WorkoutDetails.dbHandler
					.getMaximumLatitude(tableName) * 1E6);
			int minLongitudeE6 = (int) (WorkoutDetails.dbHandler
					.getMinimumLongitude(tableName) * 1E6);
			int maxLongitudeE6 = (int) (WorkoutDetails.dbHandler
					.getMaximumLongitude(tableName) * 1E6);
			MapController mapController = mapView.getController();
			// The span is the route's height and width, e.g. latitudes 51.50 to 51.52 give 20000.
			mapController.zoomToSpan(maxLatitudeE6 - minLatitudeE6, maxLongitudeE6 - minLongitudeE6);
			// Centers on the midpoint of the bounds, e.g. (51500000 + 51520000) / 2 = 51510000.
			mapController.animateTo(new GeoPoint((minLatitudeE6 + maxLatitudeE6) / 2,
					(minLongitudeE6 + maxLongitudeE6) / 2));
		}

	}
}
