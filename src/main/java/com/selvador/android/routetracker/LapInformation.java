/*
 * A read-only row for one lap: where the lap ended, its time and distance, and the running totals.
 * It also has helpers that turn raw meters and milliseconds into display strings, using
 * WorkoutDetails.getTimeString and a unit divisor.
 */
package com.selvador.android.routetracker;

import com.google.android.maps.GeoPoint;

/**
 * One row of a lap information table. Latitude and longitude are in degrees, times in
 * milliseconds and distances in meters.
 */
public class LapInformation {
	private String address;
	private double latitude;
	private double longitude;
	private long lapTime;
	private long totalTime;
	private float lapDistance;
	private float totalDistance;
	private int averageHeartRate;

	/**
	 * Laps recorded without heart rate get 0 as their average.
	 */
	public LapInformation(String address, double latitude, double longitude,
			long lapTime, long totalTime, float lapDistance, float totalDistance) {
		this(address, latitude, longitude, lapTime, totalTime, lapDistance,
				totalDistance, 0);
	}

	public LapInformation(String address, double latitude, double longitude,
			long lapTime, long totalTime, float lapDistance, float totalDistance,
			int averageHeartRate) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.lapTime = lapTime;
		this.totalTime = totalTime;
		this.lapDistance = lapDistance;
		this.totalDistance = totalDistance;
		this.averageHeartRate = averageHeartRate;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Lap rows store no altitude, so this is always 0.
	 */
	public double getAltitude() {
		return 0;
	}

	/**
	 * GeoPoint takes integer microdegrees, and the cast truncates toward zero, so 51.5012345
	 * becomes 51501234.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
	}

	public long getLapTime() {
		return lapTime;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public float getLapDistance() {
		return lapDistance;
	}

	public float getTotalDistance() {
		return totalDistance;
	}

	public int getAverageHeartRate() {
		return averageHeartRate;
	}

	public String getLapTimeString() {
		return WorkoutDetails.getTimeString(lapTime);
	}

	public String getTotalTimeString() {
		return WorkoutDetails.getTimeString(totalTime);
	}

	/**
	 * autoLapDistance is the meters per display unit (1000 or 1609). Example: 2414 m with 1609 and
	 * "mile" gives 1.50mile, written like WorkoutDetails.getDistanceString.
	 */
	public String getLapDistanceString(int autoLapDistance, String unit) {
		// The float distance is divided by the int unit in float arithmetic. %.2f then rounds the
		// result and uses the decimal mark of the default locale.
		return String.format("%.2f", lapDistance / autoLapDistance) + unit;
	}

	public String getTotalDistanceString(int autoLapDistance, String unit) {
		return String.format("%.2f", totalDistance / autoLapDistance) + unit;
	}

	/**
	 * Time per display unit. Example: 300000 ms over 1000 m with 1000 and "km" gives 05:00/km.
	 */
	public String getLapPaceString(int autoLapDistance, String unit) {
		// autoLapDistance * lapTime is computed as a long before it is divided by the float
		// distance. A lapDistance of 0 makes the quotient infinite, and the cast turns that into
		// Long.MAX_VALUE.
		return WorkoutDetails.getTimeString((long) (autoLapDistance * lapTime / lapDistance))
				+ "/" + unit;
	}
}
