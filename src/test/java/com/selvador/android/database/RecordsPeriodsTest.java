/*
 * Adds five workouts around the change from 2025 to 2026 and from January to February. It then
 * checks which workouts each year, month and week query returns, and what the monthly sums add up
 * to.
 */
package com.selvador.android.database;

import static org.junit.Assert.assertEquals;

import com.selvador.android.routetracker.RecordsTest;
import com.selvador.android.routetracker.WorkoutDetails;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The period queries behind the Records tabs and the monthly sums behind the bar report. */
@RunWith(RobolectricTestRunner.class)
public class RecordsPeriodsTest {
	private DatabaseHandler db;

	/**
	 * month is 1-based here and is shifted to the 0-based field of Calendar. clear() zeroes the
	 * seconds and milliseconds, so the stored times are exact.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c;
	}

	@Before
	public void addWorkouts() {
		WorkoutDetails.init(RuntimeEnvironment.getApplication());
		db = WorkoutDetails.dbHandler;
		RecordsTest.addWorkout("Running", at(2025, 12, 29, 10, 0), 1000, 600000); // a Monday
		RecordsTest.addWorkout("Running", at(2026, 1, 4, 10, 0), 2000, 1200000); // Sunday before the first Monday
		RecordsTest.addWorkout("Cycling", at(2026, 1, 5, 10, 0), 4000, 2400000); // the year's first Monday
		// 23:59 on January 31 and 00:00 on February 1 fall on either side of the month boundary.
		RecordsTest.addWorkout("Running", at(2026, 1, 31, 23, 59), 8000, 4800000);
		RecordsTest.addWorkout("Running", at(2026, 2, 1, 0, 0), 16000, 9600000);
	}

	@After
	public void resetActivityType() {
		WorkoutDetails.setActivityType("Running");
	}

	@Test
	public void periodsSplitAtYearMonthAndMondayAndListNewestFirst() {
		assertEquals(4, db.fetchWorkoutsByYear(2026).getCount());
		assertEquals("2026-02-01 00:00:00", db.fetchWorkoutsByYear(2026).getString(3));
		assertEquals(1, db.fetchWorkoutsByYear(2025).getCount());
		assertEquals(3, db.fetchWorkoutsByMonth(2026, 1).getCount());
		assertEquals(1, db.fetchWorkoutsByMonth(2026, 2).getCount());
		assertEquals(0, db.fetchWorkoutsByMonth(2026, 3).getCount());
		// Weeks start on Monday, and the days before the first Monday of a year form week 0. So
		// January 1 to 4 2026 is week 0, January 26 to February 1 is week 4, and December 29 2025
		// falls in week 52 of 2025.
		assertEquals("2026-01-04 10:00:00", db.fetchWorkoutsByWeek(2026, 0).getString(3));
		assertEquals(1, db.fetchWorkoutsByWeek(2026, 0).getCount());
		assertEquals(2, db.fetchWorkoutsByWeek(2026, 4).getCount()); // Jan 31 and Feb 1, Saturday and Sunday
		assertEquals(1, db.fetchWorkoutsByWeek(2025, 52).getCount());
	}

	@Test
	public void monthlySumsCountOneTypeInOneMonth() {
		// Running in January 2026 adds up to 2000 + 8000 = 10000 m and 1200000 + 4800000 = 6000000
		// ms. The Cycling workout is counted separately.
		assertEquals(10000, db.fetchMonthlyDistanceByActivityType("Running", 2026, 1), 0);
		assertEquals(6000000, db.fetchMonthlyDurationByActivityType("Running", 2026, 1));
		assertEquals(4000, db.fetchMonthlyDistanceByActivityType("Cycling", 2026, 1), 0);
		assertEquals(1000, db.fetchMonthlyDistanceByActivityType("Running", 2025, 12), 0);
		assertEquals(0, db.fetchMonthlyDistanceByActivityType("Cycling", 2026, 2), 0);
	}
}
