/*
 * Keeps one workout's live state in static fields and derives its statistics from them. init binds
 * a context, reopens the database handler and zeroes the counters, then loads preferences, so it
 * must run before anything that reads prefs or mContext. While recording, callers drive
 * startActivity, pauseActivity, resumeActivity and stopActivity for timing. They feed fixes
 * through updateLocation and readings through updateHeartRate, which add to the distance,
 * calories, elevation and heart-rate sums. The getters and string helpers turn those totals into
 * durations, paces, speeds and distances, using autoLapDistance as the number of meters per
 * display unit.
 */
package com.selvador.android.routetracker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.selvador.android.database.DatabaseHandler;
import com.selvador.android.googleweather.WeatherCondition;

// Holds the state of the current workout in static fields so that it can be
// read and updated from anywhere in the app.
public class WorkoutDetails extends Application {

	public static boolean isRecording = false;
	public static boolean isPaused = false;
	public static boolean followMyPosition = true;
	public static GeoPoint currentPoint;
	public static double elevation = 0;
	public static double elevationGain = 0;
	public static double elevationLoss = 0;
	/**
	 * fileTime is wall-clock time set by startActivity, while startTime, pauseTime and endTime use
	 * the elapsedRealtime clock, so only those three are combined in getDuration.
	 */
	public static long fileTime = 0;
	public static long startTime = 0;
	public static long pauseTime = 0;
	public static long endTime = 0;
	private static long lastPausedTime = 0;

	// Locations with a reported accuracy worse than this (in meters) are ignored.
	public static int gpsAccuracy = 20;

	public static boolean heartRateEnabled = false;
	public static int heartRateMax = 0;
	public static int heartRate = 0;
	private static int heartRateSum = 0;
	private static int heartRateCount = 0;
	private static int heartRateLapSum = 0;
	private static int heartRateLapCount = 0;

	public static float totalDistance = 0;
	public static float caloriesBurnt = 0;
	public static int autoLapDistance = 1000;
	/**
	 * Distance in meters at which the next lap starts; updateWorkoutPreference resets it to
	 * autoLapDistance whenever it runs outside a recording.
	 */
	public static float nextPointToAutoLap = 1f;
	public static boolean autoLapEnabled = true;

	public static boolean unitInKm;
	private static int userWeight;
	public static WeatherCondition weather;// weather data helper class
	public static long lastUpdateTime = 0;
	public static boolean tempInCelsius;
	public static boolean displayDistance = true;
	public static String distanceUnit;

	public static DatabaseHandler dbHandler;

	private static SharedPreferences prefs;
	private static Context mContext;

	// Sets member variables
	public static void init(Context ctx) {
		mContext = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		try {
			// On the first call dbHandler is still null, so close throws a NullPointerException
			// that this catch absorbs before a fresh handler is opened.
			dbHandler.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbHandler = new DatabaseHandler(mContext);

		dbHandler.open();

		isRecording = false;
		isPaused = false;
		followMyPosition = true;
		currentPoint = null;
		elevation = 0;
		elevationGain = 0;
		elevationLoss = 0;
		fileTime = 0;
		startTime = 0;
		pauseTime = 0;
		endTime = 0;
		lastPausedTime = 0;

		heartRateEnabled = false;
		heartRateSum = 0;
		heartRate = 0;
		heartRateMax = 0;
		heartRateCount = 0;
		heartRateLapSum = 0;
		heartRateLapCount = 0;

		totalDistance = 0;
		caloriesBurnt = 0;

		autoLapEnabled = true;

		lastUpdateTime = 0;

		weather = new WeatherCondition();

		// This runs after isRecording is cleared, so here the unit, autoLapDistance and
		// nextPointToAutoLap are always re-read.
		updateWorkoutPreference();

	}

	// workout activity methods
	public static void startActivity() {
		isRecording = true;
		fileTime = System.currentTimeMillis();

		startTime = SystemClock.elapsedRealtime();
	}

	public static void stopActivity() {
		isRecording = false;

		endTime = SystemClock.elapsedRealtime();
	}

	public static void pauseActivity() {
		isPaused = true;

		lastPausedTime = SystemClock.elapsedRealtime();
	}

	public static void resumeActivity() {
		isPaused = false;

		// Adds the pause that just ended to the running total that getDuration subtracts; a pause
		// still in progress is not yet part of it.
		pauseTime += SystemClock.elapsedRealtime() - lastPausedTime;
	}

	public static void updateHeartRate(int hr) {
		heartRate = hr;
		// Each reading feeds both the whole-workout sums and the current-lap sums; getLapHeartRate
		// clears only the lap pair.
		heartRateSum += hr;
		heartRateCount++;
		heartRateLapSum += hr;
		heartRateLapCount++;

		if (heartRate > heartRateMax)
			heartRateMax = heartRate;
	}

	// returns true if a new lap is reached, false other wise
	public static boolean updateLocation(Location loc) {
		boolean newLap = false;
		long timeInterval = 0;
		if (lastUpdateTime > 0) {
			timeInterval = loc.getTime() - lastUpdateTime;
		}
		// lastUpdateTime advances before the accuracy check below, so a rejected fix still becomes
		// the start of the next interval passed to updateCalories.
		lastUpdateTime = loc.getTime();

		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();
		double altitude = loc.getAltitude();
		float[] results = new float[3];
		if (loc.hasAccuracy() && loc.getAccuracy() > gpsAccuracy)
			return false;

		// The first accepted fix only sets currentPoint; distance and calories start counting with
		// the second.
		if (currentPoint != null) {
			Location.distanceBetween(currentPoint.getLatitudeE6() / 1e6,
					currentPoint.getLongitudeE6() / 1e6, latitude, longitude,
					results);

			totalDistance += results[0];

			if ((autoLapEnabled) && (totalDistance != 0)) {
				if (totalDistance >= nextPointToAutoLap) {
					// next lap
					while (totalDistance >= nextPointToAutoLap) {
						nextPointToAutoLap += autoLapDistance;
					}
					newLap = true;
				}
			}

			updateCalories(timeInterval, loc.getSpeed());
		}

		// Runs before currentPoint is replaced, so updateElevation can tell the first fix, which
		// only sets the baseline altitude, from later ones.
		updateElevation(altitude);

		// Stored in microdegrees, so 51.5 becomes 51500000; the int cast drops anything finer than
		// one microdegree.
		currentPoint = new GeoPoint((int) (latitude * 1e6),
				(int) (longitude * 1e6));

		return newLap;
	}

	/**
	 * Takes raw values instead of a Location: it skips the accuracy filter and the auto-lap check,
	 * derives speed from distance over the time gap rather than reading it, and returns that
	 * speed.
	 */
	public static float updateLocation(double latitude, double longitude,
			double altitude, long time, int hr) {

		float speed = 0;
		long timeInterval = 0;
		if (lastUpdateTime > 0) {
			timeInterval = time - lastUpdateTime;
		}
		lastUpdateTime = time;

		float[] results = new float[3];
		if (currentPoint != null) {
			Location.distanceBetween(currentPoint.getLatitudeE6() / 1e6,
					currentPoint.getLongitudeE6() / 1e6, latitude, longitude,
					results);
			totalDistance += results[0];
			// time is in milliseconds, so 10 m over 4000 ms gives 10 * 1000 / 4000 = 2.5 m/s.
			speed = results[0] * 1000 / timeInterval; // in meters per second
			updateCalories(timeInterval, speed);

		}

		updateElevation(altitude);

		currentPoint = new GeoPoint((int) (latitude * 1e6),
				(int) (longitude * 1e6));

		return speed;
	}

	public static long getDuration() {
		long duration = 0;

		if (isRecording)
			duration = SystemClock.elapsedRealtime() - startTime - pauseTime;
		else
			duration = endTime - startTime - pauseTime;

		return duration;
	}

	/**
	 * Converts speed to km/h, picks a factor c from the speed bands below, and adds time × c ×
	 * userWeight / 600000. For example, 3 m/s is 10.8 km/h, giving c = 0.76, so 60000 ms at weight
	 * 150 adds 60000 × 0.76 × 150 / 600000 = 11.4.
	 */
	private static void updateCalories(long timeInterval, float currentSpeed) {

		float speed;
		double c;

		speed = (float) (currentSpeed * 3.6);

		if ((speed > 19.4) && (speed <= 25)) {
			c = 1.57;
		} else if (speed >= 17.6) {
			c = 1.39;
		} else if (speed >= 16.2) {
			c = 1.24;
		} else if (speed >= 14.6) {
			c = 1.13;
		} else if (speed >= 12.8) {
			c = 1.02;
		} else if (speed >= 11.3) {
			c = 0.87;
		} else if (speed >= 9.7) {
			c = 0.76;
		} else if (speed >= 8) {
			c = 0.63;
		} else if (speed >= 6.5) {
			c = 0.39;
		} else if (speed >= 5.6) {
			c = 0.34;
		} else if (speed >= 4.8) {
			c = 0.30;
		} else if (speed >= 4) {
			c = 0.23;
		} else if (speed >= 3.2) {
			c = 0.21;
		} else {
			c = 0.0;
		}

		caloriesBurnt += (float) (timeInterval * c * userWeight) / 600000.0F;
	}

	private static void updateElevation(double newAltitude) {
		if (currentPoint != null) {
			if (newAltitude > elevation)
				elevationGain += newAltitude - elevation;
			else if (newAltitude < elevation) {
				elevationLoss += elevation - newAltitude;
			}
		}
		elevation = newAltitude;
	}

	public static String getDurationString() {
		return getTimeString(getDuration());
	}

	public static String getDurationString(long duration) {
		return getTimeString(duration);
	}

	/**
	 * Splits milliseconds into fields and drops the hour field when it is zero: 3725000 gives
	 * 1:02:05 and 125000 gives 02:05.
	 */
	public static String getTimeString(long time) {
		int seconds = (int) (time / 1000) % 60;
		int minutes = (int) ((time / (1000 * 60)) % 60);
		int hours = (int) ((time / (1000 * 60 * 60)) % 24);

		String strTimer;
		if (hours > 0)
			strTimer = String.format("%01d:%02d:%02d", hours, minutes, seconds);
		else
			strTimer = String.format("%02d:%02d", minutes, seconds);

		return strTimer;
	}

	/**
	 * Divides meters by autoLapDistance to express them in the current unit, so 2500 m in
	 * kilometers gives 2.50, optionally followed by distanceUnit.
	 */
	public static String getDistanceString(float distance, boolean withUnitString) {
		return withUnitString ? String.format("%.2f",
				distance / autoLapDistance) + distanceUnit : String
						.format("%.2f", distance / autoLapDistance);
	}

	public static String getDistanceString(boolean withUnitString) {
		return getDistanceString(totalDistance, withUnitString);
	}

	/**
	 * Re-reads the workout preferences; prefs and mContext must already have been set by init.
	 */
	public static void updateWorkoutPreference() {

		tempInCelsius = prefs.getString("temperature_preference", "1")
				.equals("1");

		autoLapEnabled = prefs.getBoolean("auto_lap_preference", true);

		unitInKm = prefs.getString("unit_preference", "1").equals("1");
		// The unit is only changed while not recording.
		if (!isRecording) {
			if (unitInKm) {
				autoLapDistance = 1000;
				distanceUnit = mContext.getString(R.string.km);
			} else { // mile 
				autoLapDistance = 1609;
				distanceUnit = mContext.getString(R.string.mile);
			}
			nextPointToAutoLap = autoLapDistance;
		}

		userWeight = prefs.getInt("body_weight_preference", 150);

		activityType = prefs.getString("key_runkeeper_activity_type", "Running");

		// The accuracy preference is a step of 10 meters.
		gpsAccuracy = prefs.getInt("record_update_accuracy_preference", 2) * 10;

		displayDistance = prefs.getString("report_display_preference", "1")
				.equals("1");
	}

	/**
	 * Returns the integer mean since the previous call and then clears the lap sums, so it belongs
	 * once per lap; with no readings it returns 0 and clears nothing.
	 */
	public static int getLapHeartRate() {
		int lapHeartRate = 0;
		if (heartRateLapCount > 0) {
			lapHeartRate = heartRateLapSum / heartRateLapCount;

			heartRateLapSum = 0;
			heartRateLapCount = 0;
		}
		return lapHeartRate;
	}

	public static float getAverageSpeed() {
		// Gives units per hour: 5000 m in 1800000 ms at 1000 m per unit gives 5000 × 3600000 /
		// (1800000 × 1000) = 10.
		return totalDistance * 3600000 / (getDuration() * autoLapDistance);
	}

	public static long getAveragePace() {
		// Gives milliseconds per unit: 1800000 ms over 5000 m at 1000 m per unit gives 360000,
		// which is six minutes.
		return (long) (getDuration() * autoLapDistance / totalDistance);
	}

	public static int getAverageHeartRate() {
		if (heartRateCount > 0)
			return heartRateSum / heartRateCount;
		else
			return 0;
	}

	public static String getTemperature() {
		if (tempInCelsius)
			return weather.getTempCelsius()
					+ mContext.getString(R.string.celsius_degree);
		else
			return weather.getTempFahrenheit()
					+ mContext.getString(R.string.fahrenheit_degree);
	}

	// Returns pace in minutes per kilometer,
	// speed (meters per second)
	public static float getPace(float speed) {
		float pace;

		// Speeds at or below about 2 km/h are clamped to 30 minutes; otherwise 2.5 m/s becomes 9
		// km/h, and 60 / 9 gives about 6.67 minutes.
		if (speed <= 0.5556) // 2 km/h
			pace = 30;
		else
			pace = (float) (60 / (speed * 3.6));

		return pace;
	}

	private static String getPace(long timeInterval, float distance, boolean withUnitString) {
		// Scales the elapsed time to one unit of distance, so 300000 ms over 1000 m in kilometers
		// stays 300000 and prints as 05:00; unlike getTimeString, this pads hours to two digits.
		long duration = (long) (autoLapDistance * timeInterval / distance);

		int seconds = (int) (duration / 1000) % 60;
		int minutes = (int) ((duration / (1000 * 60)) % 60);
		int hours = (int) ((duration / (1000 * 60 * 60)) % 24);

		String strTimer;
		if (hours > 0)
			strTimer = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		else
			strTimer = String.format("%02d:%02d", minutes, seconds);

		return withUnitString ? strTimer + "/" + distanceUnit : strTimer;
	}

	public static String getPaceString(long timeInterval, float distance, boolean withUnitString) {
		return getPace(timeInterval, distance, withUnitString);
	}

	private static String activityType = "Running";

	/**
	 * Updates the cached value and writes it with commit, which blocks until stored;
	 * updateWorkoutPreference later reads the same key back.
	 */
	public static void setActivityType(String type) {
		activityType = type;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("key_runkeeper_activity_type", type);
		editor.commit();
	}

	public static String getActivityType() {
		return activityType;
	}
}
