/*
 * Drives WorkoutDetails through its static API: each test seeds default shared preferences, calls
 * WorkoutDetails.init, then feeds synthetic GPS fixes or lifecycle calls and checks the static
 * totals it keeps. Because those totals are static fields, every test calls init first, and the
 * exact-value assertions rely on init starting each test from zero totals. Timing for pauses is
 * advanced through the main looper's shadow with idleFor, not real sleeps.
 */
package com.selvador.android.routetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: the rules recording rests on (WorkoutDetails). */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes at most one preference, then runs init so WorkoutDetails reads it. An Integer is
	 * stored as an int and any other non-null value as a String (a non-String would throw
	 * ClassCastException). A null value writes nothing and leaves the defaults. commit rather than
	 * apply makes the write finish before init runs.
	 */
	private void init(String key, Object value) {
		if (value instanceof Integer)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, (Integer) value).commit();
		else if (value != null)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		WorkoutDetails.init(app);
	}

	/**
	 * Builds a GPS fix at a fixed longitude, timed at a fixed base plus secs seconds, and returns
	 * updateLocation's result; the tests expect true only when a fix reaches an auto-lap mark.
	 */
	private static boolean fix(double lat, double alt, long secs, float speed, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-0.12);
		l.setAltitude(alt);
		l.setTime(1700000000000L + secs * 1000);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		return WorkoutDetails.updateLocation(l);
	}

	@Test
	public void aFixLessAccurateThanThePreferenceAddsNoDistance() {
		init("record_update_accuracy_preference", 1); // 10 m
		fix(51.5, 0, 0, 5, 5);
		// With the preference set, the 15 m fix is over the limit: it returns false and adds no
		// distance.
		assertFalse(fix(51.6, 0, 10, 5, 15));
		assertEquals(0, WorkoutDetails.totalDistance, 0);
		// Distance is measured from the first fix, not the rejected one: 0.0009 degrees of
		// latitude × about 111.2 km per degree ≈ 100 m. The 10 m accuracy is accepted, so the
		// limit itself passes.
		fix(51.5009, 0, 20, 5, 10);
		assertEquals(100, WorkoutDetails.totalDistance, 0.5);
	}

	@Test
	public void aFixAcrossSeveralLapsCountsOneLapAndMovesTheMarkPastIt() {
		init(null, null);
		fix(51.5, 0, 0, 5, 5);
		// 0.0225 degrees ≈ 2.5 km passes the 1000 and 2000 m marks at once, yet one true comes
		// back and the mark jumps to 3000, the next multiple past the distance, rather than to
		// 2000.
		assertTrue(fix(51.5225, 0, 600, 5, 5)); // 2.5 km
		assertEquals(3000, WorkoutDetails.nextPointToAutoLap, 0);
		// 0.0001 degrees more (about 11 m) stays short of 3000, so no lap.
		assertFalse(fix(51.5226, 0, 610, 5, 5));
		// Re-running init with unit "2" resets the mark to 1609 m, one mile, even though the
		// distance so far was about 2.5 km.
		init("unit_preference", "2");
		assertEquals(1609, WorkoutDetails.nextPointToAutoLap, 0);
	}

	@Test
	public void caloriesFollowTheSpeedBands() {
		// speed m/s, calories for one minute at the default weight 150
		float[][] bands = { { 0.5f, 0 }, { 0.9f, 3.15f }, { 3, 11.4f }, { 6, 23.55f }, { 8, 20.85f } };
		// Both fixes sit at the same point a minute apart, so only speed and time can drive the
		// result. The expected value falls from 23.55 at 6 m/s to 20.85 at 8 m/s, and 0.5 m/s
		// gives 0.
		for (float[] band : bands) {
			// Reset per band so calories don't accumulate across iterations.
			init(null, null);
			fix(51.5, 0, 0, band[0], 5);
			fix(51.5, 0, 60, band[0], 5);
			assertEquals("speed " + band[0], band[1], WorkoutDetails.caloriesBurnt, 0.01);
		}
	}

	@Test
	public void elevationCountsGainAndLossFromTheFirstFix() {
		init(null, null);
		// From 10: +15 to 25, −10 to 15, +5 to 20, giving gain 20 and loss 10. Time and position
		// never change, so only altitude moves.
		for (int alt : new int[] { 10, 25, 15, 20 })
			fix(51.5, alt, 0, 0, 5);
		assertEquals(20, WorkoutDetails.elevationGain, 0);
		assertEquals(10, WorkoutDetails.elevationLoss, 0);
	}

	@Test
	public void pausesAreLeftOutOfTheDurationAndTheAverageSpeed() {
		init(null, null);
		WorkoutDetails.startActivity();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		WorkoutDetails.pauseActivity();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		WorkoutDetails.resumeActivity();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// 10 s running + 5 s running = 15000 ms; the 30 s pause between is not counted.
		assertEquals(15000, WorkoutDetails.getDuration());
		WorkoutDetails.stopActivity();
		assertEquals(15000, WorkoutDetails.getDuration());
		WorkoutDetails.totalDistance = 150; // 10 m/s
		// 10 m/s × 3.6 = 36 km/h. Counting the pause would give 150 m / 45 s × 3.6 = 12 instead.
		assertEquals(36, WorkoutDetails.getAverageSpeed(), 0.01);
	}

	@Test
	public void timePaceAndDistanceStrings() {
		init(null, null);
		// 3725000 ms is 1 h 2 min 5 s. Hours appear unpadded and only when nonzero, as 65000 ms
		// becomes 01:05.
		assertEquals("1:02:05", WorkoutDetails.getTimeString(3725000));
		assertEquals("01:05", WorkoutDetails.getTimeString(65000));
		assertEquals("05:00/km", WorkoutDetails.getPaceString(600000, 2000, true));
		// 2 h over 2 km is 1 h per km. With false no unit follows and the hours are padded to 01,
		// unlike getTimeString's 1:02:05.
		assertEquals("01:00:00", WorkoutDetails.getPaceString(7200000, 2000, false));
		// 2414 m is 2.414 km, shown with two decimals and the unit appended with no space.
		assertEquals("2.41km", WorkoutDetails.getDistanceString(2414, true));
	}

	@Test
	public void theActivityTypeComesFromThePreference() {
		init("key_runkeeper_activity_type", "Walking");
		assertEquals("Walking", WorkoutDetails.getActivityType());
	}
}
