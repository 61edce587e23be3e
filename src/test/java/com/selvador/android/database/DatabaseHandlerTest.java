/*
 * Runs with Robolectric's Android environment and the shared WorkoutDetails handler. It fills the
 * live route and lap tables and saves them as a workout. It then checks the saved copies, and
 * checks that a second save with the same fileTime is refused.
 */
package com.selvador.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: saving a workout archives the live route and lap tables, once per workout time. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void createWorkoutCopiesRouteAndLapsAndRefusesASecondSaveOfTheSameTime() {
		Context app = RuntimeEnvironment.getApplication();
		WorkoutDetails.init(app);
		DatabaseHandler db = WorkoutDetails.dbHandler;
		db.createNewTables();
		db.createPoint(51.5, -0.12, 10, 1000, 0, 0, 0, 0, 0, 0);
		db.createPoint(51.51, -0.12, 10, 2000, 1112, 0, 1000, 5, 0, 0);
		db.createInfo("High St", 51.51, -0.12, 1000, 1000, 1112, 1112, 0, 4);
		WorkoutDetails.fileTime = 1300000000000L;
		long row = db.createWorkout(null);
		assertTrue(row > 0);
		Cursor w = db.getWorkoutTableByRowId(row);
		// The table name is fileTime zero-padded to 15 digits, so 1300000000000 gives
		// route_001300000000000. Column 2 holds the name of the copied lap table.
		assertEquals("route_001300000000000", w.getString(1));
		assertEquals(2, db.getPointCount(w.getString(1)));
		assertEquals("High St", db.getOneInfo(w.getString(2), 1).getAddress());
		// The duplicate save returns 0 and shows the file-exists toast instead of adding a row.
		assertEquals(0, db.createWorkout(null));
		assertEquals(app.getString(R.string.record_import_file_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.fetchAllWorkouts().getCount());
	}
}
