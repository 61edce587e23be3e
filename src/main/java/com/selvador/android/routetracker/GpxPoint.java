/*
 * An immutable value for one recorded track point: every field is set once by the constructor and
 * has only a getter, so a point never changes after it is built.
 */
package com.selvador.android.routetracker;

/**
 * One track point of a GPX track: position in degrees, altitude in meters, time in milliseconds
 * and heart rate in beats per minute.
 */
public class GpxPoint {
	private double latitude;
	private double longitude;
	private double altitude;
	private long time;
	private int heartRate;

	public GpxPoint(double latitude, double longitude, double altitude,
			long time, int heartRate) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.time = time;
		this.heartRate = heartRate;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getTime() {
		return time;
	}

	public int getHeartRate() {
		return heartRate;
	}
}
