/*
 * Holds one recorded route: its GPX point list, a flag saying whether it holds usable data, and a
 * running distance total.
 */
package com.selvador.android.routetracker;

import android.location.Location;

import java.util.ArrayList;

public class RecordRoute {
	public boolean valid = false;
	public ArrayList<GpxPoint> recordGpxList = new ArrayList<GpxPoint>();
	public float distance = 0;

	public void setRoute(ArrayList<GpxPoint> record) {
		// Setting a route always marks it valid, and setValid(false) clears the flag without
		// removing the points.
		valid = true;
		recordGpxList = record;

	}

	public void setValid(boolean recordValid) {
		valid = recordValid;

	}

	public void addDistance(double startLatitude, double startLongitude,
			double endLatitude, double endLongitude) {
		float[] results = new float[3];
		Location.distanceBetween(startLatitude, startLongitude, endLatitude,
				endLongitude, results);
		// results[0] is the distance in metres between the two coordinates, so repeated calls add
		// up the route length in metres.
		distance += results[0];
	}

}
