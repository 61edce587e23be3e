/*
 * Robolectric tests for the workout records screens: the records list, its details pages,
 * renaming, deleting, exporting, importing and the pie and bar reports. Each test gets a fresh
 * RouteTracker from startApp. It then either records a real workout through menu item 0 (record)
 * or writes one straight into the database (addWorkout). It then opens the list through menu item
 * 1 (openRecords). The list, details and report activities are built from the intents the previous
 * screen started. They all read the same static WorkoutDetails state and its dbHandler, so data
 * written by one step is seen by the next.
 */
package com.selvador.android.routetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.selvador.android.database.DatabaseHandler;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Records jobs, each driven from RouteTracker's Records item (reports: RecordPieChartActivity). */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Also the expected point count everywhere: one trkpt or coordinate per fix in exports, and
	 * the details drawer's seek bar runs from 1/FIXES to FIXES/FIXES.
	 */
	private static final int FIXES = 40; // 10 s and about 56 m apart: two auto laps and the final one
	/**
	 * Built anew for every test by startApp; record and openRecords drive it through its menu.
	 */
	private RouteTracker tracker;
	/**
	 * Filled once by onCreateOptionsMenu; item 0 toggles recording and item 1 opens the records
	 * list, and the helpers depend on that order.
	 */
	private RoboMenu menu;

	/**
	 * The package manager's launch intent starts RouteTracker as the launcher would, and setup
	 * takes it through create, start and resume before the menu is built.
	 */
	@Before
	public void startApp() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		tracker = Robolectric.buildActivity(RouteTracker.class, launch).setup().get();
		menu = new RoboMenu(tracker);
		tracker.onCreateOptionsMenu(menu);
	}

	/**
	 * addWorkout changes the activity type through static WorkoutDetails state, so the type is put
	 * back to Running rather than left set for the next test.
	 */
	@After
	public void resetActivityType() {
		WorkoutDetails.setActivityType("Running");
	}

	/**
	 * A heart rate of 0 skips the update, which is why the details drawer later shows "Heart rate:
	 * --".
	 */
	private void record(int heartRate) {
		tracker.onOptionsItemSelected(menu.getItem(0)); // Start
		if (heartRate > 0)
			WorkoutDetails.updateHeartRate(heartRate); // as the heart rate monitor reports it
		LocationManager lm = (LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE);
		long t = System.currentTimeMillis();
		for (int i = 0; i < FIXES; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(51.5 + i * 0.0005);
			l.setLongitude(-0.1);
			// i % 4 cycles the altitude through 10, 11, 12 and 13, so the route has both climbs
			// and drops and the elevation row has up and down values.
			l.setAltitude(10 + i % 4);
			l.setTime(t + i * 10000);
			l.setSpeed(5.5f);
			shadowOf(lm).simulateLocation(l);
			// The main looper's clock moves 10 s per fix, in step with the fix timestamps; 40
			// fixes make 400 s, the "06:40" duration asserted later.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		// The same menu item that started the recording now stops it.
		tracker.onOptionsItemSelected(menu.getItem(0)); // Stop
	}

	/**
	 * A fresh list activity is built from the intent RouteTracker started, so calling this again
	 * after adding workouts shows the new rows.
	 */
	private RouteTrackerListRecords openRecords() {
		tracker.onOptionsItemSelected(menu.getItem(1));
		return Robolectric.buildActivity(RouteTrackerListRecords.class, shadowOf(tracker).getNextStartedActivity()).setup().get();
	}

	/** A workout stored the way createWorkout stores a finished recording. */
	public static void addWorkout(String type, Calendar when, float distance, long duration) {
		// Writes directly through the shared handler, so the row appears in the list without any
		// recording.
		DatabaseHandler db = WorkoutDetails.dbHandler;
		// startTime 0 makes endTime equal the whole duration. In
		// listShowsPeriodsCountsMileageRangeAndRows this is a Cycling workout from a year ago:
		// 5000 m over 1800000 ms.
		WorkoutDetails.setActivityType(type);
		WorkoutDetails.fileTime = when.getTimeInMillis();
		WorkoutDetails.startTime = 0;
		WorkoutDetails.endTime = duration;
		WorkoutDetails.totalDistance = distance;
		// The working tables are recreated so that only this one point and its info row are
		// present when createWorkout runs.
		db.deleteTables();
		db.createNewTables();
		db.createPoint(51.5, -0.1, 10, when.getTimeInMillis(), distance, 0, duration, 3, 0, 0);
		db.createInfo(" ", 51.5, -0.1, duration, duration, distance, distance, 0, 3);
		db.createWorkout(null);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a new row view at the position instead of reading the list's children,
	 * so no layout pass is needed. Row 0 is the newest workout: today's recording comes before
	 * last year's Cycling.
	 */
	private static String rowText(RouteTrackerListRecords records, int position, int id) {
		View row = records.lview.getAdapter().getView(position, null, records.lview);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Lays out the whole window at 480x800. The second pass is needed because the pager adds its
	 * pages during the first. The map projection and the chart taps need real view sizes.
	 */
	private static void show(Activity a) {
		View screen = a.getWindow().getDecorView();
		for (int pass = 0; pass < 2; pass++) {
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
		}
	}

	/**
	 * Coordinates are relative to the view. Idling the main looper afterwards runs any click work
	 * that was posted.
	 */
	private static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the first row and picks an item of the contextual bar. */
	private static void longPress(RouteTrackerListRecords records, int action) {
		// The long-click listener is called directly for position 0, and the bar's action mode is
		// then read from the private field mMode.
		records.lview.getOnItemLongClickListener().onItemLongClick(records.lview, null, 0, 0);
		com.actionbarsherlock.view.ActionMode mode = ReflectionHelpers.getField(records, "mMode");
		// The sherlock menu is unwrapped to the platform MenuBuilder so that performItemAction can
		// run the item. Items are matched by title; if no title matches, nothing happens.
		android.view.Menu bar = ((MenuWrapper) mode.getMenu()).unwrap();
		for (int i = 0; i < bar.size(); i++)
			if (bar.getItem(i).getTitle().equals(records.getString(action)))
				((MenuBuilder) bar).performItemAction(bar.getItem(i), 0);
	}

	private static void clickMenu(Activity a, int title) {
		// A new menu is filled for each call, so the helper works for any activity without keeping
		// a menu reference.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().equals(a.getString(title)))
				a.onOptionsItemSelected(m.getItem(i));
	}

	@Test
	public void listShowsPeriodsCountsMileageRangeAndRows() {
		// Before anything is stored, the list shows the no_records range text and a count of 0.
		RouteTrackerListRecords records = openRecords();
		assertEquals(records.getString(R.string.no_records), text(records, R.id.recordDateRange));
		assertEquals("0", text(records, R.id.recordWorkoutValue));
		record(0);
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		addWorkout("Cycling", lastYear, 5000, 1800000);
		records = openRecords();
		// Column indexes as these asserts use them: 3 is the date text, 7 the distance in metres,
		// 10 the calories, and 11 and 12 the elevation up and down.
		Cursor w = WorkoutDetails.dbHandler.fetchAllWorkouts();
		assertEquals("2", text(records, R.id.recordWorkoutValue));
		// Mileage adds both workouts. Today's distance plus last year's 5000 m is converted to km
		// with two decimals.
		assertEquals(String.format("%.2fkm", (w.getFloat(7) + 5000) / 1000), text(records, R.id.recordMileageValue));
		String today = w.getString(3);
		// The range runs from the oldest workout's date in %tF form to the first ten characters of
		// today's stored date.
		assertEquals(String.format("%tF - %s", lastYear, today.substring(0, 10)), text(records, R.id.recordDateRange));
		assertEquals(today, rowText(records, 0, R.id.workoutRecordName));
		assertEquals(today, rowText(records, 0, R.id.workoutRecordTime));
		assertEquals(String.format("%.2fkm", w.getFloat(7) / 1000), rowText(records, 0, R.id.workoutRecordDistance));
		assertEquals("06:40", rowText(records, 0, R.id.workoutRecordDuration));
		assertEquals(String.format("\u2197 %.1f | \u2198 %.1f", w.getFloat(11), w.getFloat(12)), rowText(records, 0, R.id.workoutRecordElevation));
		assertEquals(String.format("%.1f", w.getFloat(10)), rowText(records, 0, R.id.workoutRecordCalories));
		ImageView icon = (ImageView) records.lview.getAdapter().getView(1, null, records.lview).findViewById(R.id.workoutTypeImage);
		assertEquals(R.drawable.activity_cycling, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// For each tab, the three values are the count for the current period, the count after
		// prevButton, and the count after the second click.
		String[] expected = { "1", "1", "0", // Year: this, previous, the one before
				"1", "0", "1", // Month: this, previous, back again
				"1", "0", "1" }; // Week
		for (int tab = 1; tab <= 3; tab++) {
			records.getSupportActionBar().setSelectedNavigationItem(tab);
			// tab * 3 - 3 picks the tab's first value. For the Month tab, tab = 2 reads
			// expected[3] through expected[5].
			assertEquals(expected[tab * 3 - 3], text(records, R.id.recordWorkoutValue));
			records.findViewById(R.id.prevButton).performClick();
			assertEquals(expected[tab * 3 - 2], text(records, R.id.recordWorkoutValue));
			// On the Year tab the previous year holds only the 5000 m Cycling, shown as 5.00km.
			if (tab == 1)
				assertEquals("5.00km", text(records, R.id.recordMileageValue));
			// The Year tab goes back one more year, where nothing is stored. The Month and Week
			// tabs step forward again to the current period, which has today's recording.
			records.findViewById(tab == 1 ? R.id.prevButton : R.id.nextButton).performClick();
			assertEquals(expected[tab * 3 - 1], text(records, R.id.recordWorkoutValue));
		}
	}

	@Test
	public void weekTabTakesSqliteMondayWeeks() {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2026, Calendar.JANUARY, 4, 12, 0); // Sunday, before the year's first Monday
		// The loop stores workouts on a Sunday, the Monday after it and the Sunday after that. The
		// last step moves the calendar six days past the third workout.
		for (int i = 0; i < 3; i++) {
			addWorkout("Running", day, 1000, 60000);
			day.add(Calendar.DAY_OF_MONTH, i == 0 ? 1 : 6); // Monday 5th, Sunday 11th
		}
		RouteTrackerListRecords records = openRecords();
		// Steps back from that extra day to the day of the third workout, the Sunday that ends the
		// Monday week.
		day.add(Calendar.DAY_OF_MONTH, -6);
		ReflectionHelpers.setField(records, "calendar", day); // the week tab opened on Sunday 11th
		// 3 is the Week tab's index, as in the tab loop above. The count of 2 covers the Monday
		// and the later Sunday; the first Sunday belongs to the week before.
		records.prepareArrayList(3);
		assertEquals("2", text(records, R.id.recordWorkoutValue));
	}

	@Test
	public void detailsShowSummaryChartMapDrawerStreetViewAndLaps() {
		record(0);
		RouteTrackerListRecords records = openRecords();
		records.lview.performItemClick(null, 0, 0);
		RouteTrackerRecordsActivity details = Robolectric.buildActivity(RouteTrackerRecordsActivity.class,
				shadowOf(records).getNextStartedActivity()).setup().get();
		Cursor w = WorkoutDetails.dbHandler.fetchAllWorkouts();
		show(details);
		// On the details summary, the distance is shown in km with three decimals.
		assertEquals(String.format("%.3f", w.getFloat(7) / 1000), text(details, R.id.recordDistanceValue));
		assertEquals("06:40", text(details, R.id.recordElapsedTimeValue));
		long pace = w.getLong(9);
		// Pace is stored in milliseconds and shown as mm:ss. For example, 330000 ms gives 330000 /
		// 60000 = 5 and 330 % 60 = 30, so "05:30".
		assertEquals(String.format("%02d:%02d", pace / 60000, pace / 1000 % 60), text(details, R.id.recordPaceValue));
		assertEquals(String.format("%.2f", w.getFloat(10)), text(details, R.id.recordCaloriesValue));
		ViewGroup chart = (ViewGroup) details.findViewById(R.id.recordChart);
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(details, "mDataset");
		assertTrue(data.getSeriesAt(0).getItemCount() > 10 && data.getSeriesAt(1).getItemCount() > 10); // elevation, pace

		((CustomViewPager) details.findViewById(R.id.recordViewPager)).setCurrentItem(1, false);
		// Lays out again so the map page has a size; the projection used below needs it.
		show(details);
		MapView map = (MapView) details.findViewById(R.id.recordMapview);
		Cursor points = WorkoutDetails.dbHandler.fetchAllPoints(w.getString(1));
		int routes = 0;
		LocationOverlay start = null, stop = null, pins = null;
		// Overlays are sorted by type and size. ShowRoute overlays are route segments. A
		// LocationOverlay with 3 items holds the lap pins, and the single-item ones are start and
		// then stop, in the order they were added. Any other overlay type would fail the cast.
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ShowRoute)
				routes++;
			else if (((LocationOverlay) o).size() == 3)
				pins = (LocationOverlay) o;
			else if (((LocationOverlay) o).size() == 1)
				if (start == null) start = (LocationOverlay) o; else stop = (LocationOverlay) o;
		}
		assertTrue(routes > 10);
		assertEquals(51500000, start.createItem(0).getPoint().getLatitudeE6());
		// The last fix is at 51.5 + 39 × 0.0005 = 51.5195, so 51519500 in E6 units. The delta of 1
		// absorbs floating-point rounding.
		assertEquals(51500000 + (FIXES - 1) * 500, stop.createItem(0).getPoint().getLatitudeE6(), 1);
		Point pin = map.getProjection().toPixels(pins.createItem(0).getPoint(), null);
		// Taps 2 pixels above the first pin's projected point. A dialog titled "Lap 1" proves the
		// hit reached that pin.
		tap(map, pin.x, pin.y - 2);
		assertEquals("Lap 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		details.findViewById(R.id.button_street_view).performClick(); // before any seeking: the first point
		points.moveToFirst();
		// Column 1 of a point holds the latitude that the Street View URI starts with.
		assertTrue(shadowOf(details).getNextStartedActivity().getDataString().startsWith("google.streetview:cbll=" + points.getDouble(1) + ","));
		((SlidingDrawer) details.findViewById(R.id.progressSlidingDrawer)).open();
		// Opening the drawer shows the position as one-based out of FIXES. The seek bar is
		// zero-based, so progress FIXES - 1 is the last point.
		assertEquals("1/" + FIXES, text(details, R.id.record_drawer_progress));
		((SeekBar) details.findViewById(R.id.progressSeekBar)).setProgress(FIXES - 1);
		points.moveToLast();
		assertEquals(FIXES + "/" + FIXES, text(details, R.id.record_drawer_progress));
		// Point column 5 is the distance in metres, shown in km, and column 7 is the elapsed time
		// passed through getTimeString.
		assertEquals(String.format("Distance: %.2fkm", points.getFloat(5) / 1000), text(details, R.id.record_drawer_distance));
		assertEquals("Duration: " + WorkoutDetails.getTimeString(points.getLong(7)), text(details, R.id.record_drawer_duration));
		assertEquals("Heart rate: --", text(details, R.id.record_drawer_heartrate));
		details.findViewById(R.id.button_street_view).performClick();
		Intent street = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, street.getAction());
		assertTrue(street.getDataString().startsWith("google.streetview:cbll=" + points.getDouble(1) + "," + points.getDouble(2) + "&"));
		// From here on, starting an activity that nothing resolves fails, so the third Street View
		// click ends in the not-installed toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		details.findViewById(R.id.button_street_view).performClick();
		assertEquals(details.getString(R.string.street_view_not_installed), ShadowToast.getTextOfLatestToast());

		((CustomViewPager) details.findViewById(R.id.recordViewPager)).setCurrentItem(2, false);
		show(details);
		TableLayout laps = (TableLayout) details.findViewById(R.id.lapDetailsTable);
		// Three rows match the two automatic laps and the final one. The second row's first cell
		// reads 2.
		assertEquals(3, laps.getChildCount());
		assertEquals("2", ((TextView) ((TableRow) laps.getChildAt(1)).getChildAt(0)).getText().toString());
	}

	@Test
	public void renameShowsTheNewTitleInTheListAndStoresIt() {
		record(0);
		RouteTrackerListRecords records = openRecords();
		longPress(records, R.string.record_edit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Evening Run");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Evening Run", rowText(records, 0, R.id.workoutRecordName));
		// Column 19 of the stored workout holds the title.
		assertEquals("Evening Run", WorkoutDetails.dbHandler.fetchAllWorkouts().getString(19));
	}

	private static boolean tableExists(String name) {
		// The name is bound as a query parameter and looked up in sqlite_master, which covers
		// tables of any name.
		return WorkoutDetails.dbHandler.database.rawQuery("select name from sqlite_master where name=?", new String[] { name }).getCount() > 0;
	}

	@Test
	public void deleteDropsTheRowAndItsTablesOnlyAfterYes() {
		record(0);
		RouteTrackerListRecords records = openRecords();
		Cursor w = WorkoutDetails.dbHandler.fetchAllWorkouts();
		// Columns 1 and 2 name the workout's route and info tables, which the delete must drop.
		String route = w.getString(1), info = w.getString(2);
		longPress(records, R.string.record_delete);
		// No leaves the row and both tables in place; only Yes removes them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, records.lview.getAdapter().getCount());
		assertTrue(tableExists(route) && tableExists(info));
		longPress(records, R.string.record_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, records.lview.getAdapter().getCount());
		assertEquals("0", text(records, R.id.recordWorkoutValue));
		assertFalse(tableExists(route) || tableExists(info));
	}

	private static String export(RouteTrackerListRecords records, int format, String path, String end) throws Exception {
		// format is the index in the export dialog's list: the callers use 0 for GPX, 1 for KML
		// and 2 for HTML.
		longPress(records, R.string.record_export);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
		File file = new File(path);
		// The file may be written after the click returns. So the loop idles the main looper and
		// re-reads the file up to 200 times, 25 ms apart (about 5 s). It returns only once the
		// closing tag is present, so a half-written file is never taken as done.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
			if (text.contains(end))
				return text;
			Thread.sleep(25);
		}
		throw new AssertionError("not written: " + path);
	}

	private static int count(String text, String part) {
		// The literal is quoted, and limit -1 keeps trailing empty pieces, so a match at the very
		// end is counted. For example, "a,b," split on "," gives 3 pieces, so the count is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void exportWritesGpxKmlAndHtmlNamedFromTheTitle() throws Exception {
		// Heart rate 150 is set before the fixes arrive, so every exported point carries it.
		record(150);
		RouteTrackerListRecords records = openRecords();
		// The file name is the row's title with spaces and colons turned into underscores, under
		// the app folder on external storage.
		String base = Environment.getExternalStorageDirectory() + "/" + records.getString(R.string.app_path) + "/"
				+ rowText(records, 0, R.id.workoutRecordName).replace(" ", "_").replace(":", "_");
		String gpx = export(records, 0, base + ".gpx", "</gpx>");
		assertEquals(FIXES, count(gpx, "<trkpt "));
		assertEquals(FIXES, count(gpx, "<tpx:hr>150</tpx:hr>"));
		String kml = export(records, 1, base + ".kml", "</kml>");
		String track = kml.substring(kml.indexOf("<coordinates>"), kml.indexOf("</coordinates>"));
		// KML writes longitude first. Every latitude here starts with "51.", so "-0.1,5" matches
		// exactly once per point.
		assertEquals(FIXES, count(track, "-0.1,5"));
		for (String name : new String[] { "Lap 1", "Lap 2", "Start", "End" })
			assertTrue(name, kml.contains("<name>" + name + "</name>"));
		String html = export(records, 2, base + ".html", "</html>");
		// Only the pathCoordinates array is searched, so markers elsewhere in the page don't add
		// to the LatLng count.
		String path = html.substring(html.indexOf("var pathCoordinates = ["), html.indexOf("];", html.indexOf("var pathCoordinates")));
		assertEquals(FIXES, count(path, "new google.maps.LatLng("));
		for (String name : new String[] { "Lap 1", "Lap 2", "End" })
			assertTrue(name, html.contains("<b>" + name + "</b>"));
	}

	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	/**
	 * Format for Garmin's TrackPointExtension block; %d takes the heart rate.
	 */
	static final String HR = "<extensions><tpx:TrackPointExtension><tpx:hr>%d</tpx:hr></tpx:TrackPointExtension></extensions>";

	/** A one-track GPX; points 5 min apart going north 0.005 degrees each, heart rate from the second on. */
	static String gpx(String start, int points) {
		// start is the date and hour; each point adds its minute at i * 5. With 3 points the
		// latitudes are 48.100, 48.105 and 48.110, elevations 500 to 502, and heart rates 141 and
		// 142 on the second and third points.
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
				+ " xmlns:tpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><name>Morning</name><trkseg>");
		for (int i = 0; i < points; i++)
			s.append(String.format("<trkpt lat=\"%.3f\" lon=\"11.5\"><ele>%d</ele><time>%s:%02d:00Z</time>%s</trkpt>",
					48.1 + i * 0.005, 500 + i, start, i * 5, i == 0 ? "" : String.format(HR, 140 + i)));
		return s.append("</trkseg></trk></gpx>").toString();
	}

	@Test
	public void importAddsTheTrackFromThePickerOrTheInAppListAndReportsABrokenOrRepeatedFile() throws Exception {
		RouteTrackerListRecords records = openRecords();
		File dir = new File(Environment.getExternalStorageDirectory(), records.getString(R.string.app_path_import));
		String cut = gpx("2025-06-01T07", 3);
		// Cutting before </trkseg> leaves an unclosed track, which the import must report as an
		// open error.
		File broken = write(dir, "broken.gpx", cut.substring(0, cut.indexOf("</trkseg>"))); // ends inside <trk>
		write(dir, "notes.txt", "not a track");
		write(dir, "morning.gpx", gpx("2025-06-02T07", 3));
		clickMenu(records, R.string.record_import);
		IntentForResult picker = shadowOf(records).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The picker's result is delivered with the broken file's Uri, and no workout is added.
		shadowOf(records).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
		assertEquals(records.getString(R.string.open_file_error), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(records, R.id.recordWorkoutValue));

		// Once the picker can't be resolved, the import menu opens the in-app RecordGpxImportList
		// instead. That list shows the two .gpx files and leaves out notes.txt.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles the picker
		clickMenu(records, R.string.record_import);
		IntentForResult pick = shadowOf(records).getNextStartedActivityForResult();
		RecordGpxImportList list = Robolectric.buildActivity(RecordGpxImportList.class, pick.intent).setup().get();
		assertEquals(2, list.getListAdapter().getCount());
		// The list's order isn't fixed, so the row is found by name.
		int morning = list.getListAdapter().getItem(0).equals("morning.gpx") ? 0 : 1;
		list.getListView().performItemClick(null, morning, 0);
		shadowOf(records).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("1", text(records, R.id.recordWorkoutValue));
		// Delivering the same result again is refused with the file-exists toast, and the count
		// stays at 1.
		shadowOf(records).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(records.getString(R.string.record_import_file_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(records, R.id.recordWorkoutValue));
		Cursor w = WorkoutDetails.dbHandler.fetchAllWorkouts();
		// Column 6 is the duration: two 5-minute gaps make 600000 ms. The distance is two legs of
		// 0.005 degrees north each.
		assertEquals(600000, w.getLong(6));
		float[] leg = new float[1];
		Location.distanceBetween(48.1, 11.5, 48.105, 11.5, leg);
		assertEquals(2 * leg[0], w.getFloat(7), 1);
		Cursor points = WorkoutDetails.dbHandler.fetchAllPoints(w.getString(1));
		assertEquals(3, points.getCount());
		points.moveToLast();
		// Column 6 of a point is the heart rate; the last point carries 140 + 2.
		assertEquals(142, points.getInt(6));
		// The picker's file Uri is encoded: "evening run.gpx" comes as "evening%20run.gpx".
		File evening = write(dir, "evening run.gpx", gpx("2025-06-03T07", 3));
		shadowOf(records).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(evening)));
		assertEquals("2", text(records, R.id.recordWorkoutValue));
	}

	private static Intent shareIntent(Activity a) {
		// Building the options menu sets up the share item before its model is read.
		a.onCreateOptionsMenu(new MenuBuilder(a));
		// Loads the sherlock ActivityChooserModel by name through reflection, gets the one bound
		// to share_history.xml, and returns the intent that model holds.
		Object model = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(RecordsTest.class.getClassLoader(),
				"com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, a), ClassParameter.from(String.class, "share_history.xml"));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}

	@Test
	public void reportsShowTopFiveTypesAndOpenMonthlyBarsForAType() {
		String[] types = { "Running", "Cycling", "Walking", "Hiking", "Swimming", "Rowing" };
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 15);
		// All six types fall on the 15th of this month, one minute apart. Distances run from 6 km
		// down to 1 km, and hours from 6 down to 1.
		for (int i = 0; i < types.length; i++) {
			month.set(Calendar.MINUTE, i);
			addWorkout(types[i], month, (6 - i) * 1000, (6 - i) * 3600000L);
		}
		month.add(Calendar.YEAR, -1);
		addWorkout("Cycling", month, 2000, 3600000);
		RecordPieChartActivity pie = Robolectric.buildActivity(RecordPieChartActivity.class).setup().get();
		int[] images = { R.id.activityImage1, R.id.activityImage2, R.id.activityImage3, R.id.activityImage4, R.id.activityImage5 };
		int[] texts = { R.id.activityText1, R.id.activityText2, R.id.activityText3, R.id.activityText4, R.id.activityText5 };
		// Running 6, Cycling 5 + 2 = 7, Walking 4, Hiking 3, Swimming 2 and Rowing 1, so the five
		// tiles show 7, 6, 4, 3 and 2, and Rowing is left out.
		double[] totals = { 7, 6, 4, 3, 2 }; // Cycling has last year's 2 km too; Rowing is sixth
		for (int i = 0; i < 5; i++)
			assertEquals(String.format("%.1fkm", totals[i]), text(pie, texts[i]));
		ImageView first = (ImageView) pie.findViewById(images[0]);
		assertEquals(R.drawable.activity_cycling, shadowOf(first.getDrawable()).getCreatedFromResId());
		first.performClick();
		Intent bars = shadowOf(pie).getNextStartedActivity();
		assertEquals("Cycling", bars.getStringExtra("RECORD_CHART_ACTIVITY_TYPE"));
		RecordBarChartActivity bar = Robolectric.buildActivity(RecordBarChartActivity.class, bars).setup().get();
		// Only the year was changed, so this is the same month index for this year's series 0 and
		// last year's series 1.
		int m = month.get(Calendar.MONTH);
		assertEquals(5.0, bar.dataset.getSeriesAt(0).getY(m), 1e-6);
		assertEquals(2.0, bar.dataset.getSeriesAt(1).getY(m), 1e-6);
		assertEquals(Intent.ACTION_SEND, shareIntent(bar).getAction());

		show(pie);
		View chart = ((ViewGroup) pie.findViewById(R.id.pieChart)).getChildAt(0);
		// A point at 160 degrees, a quarter of the chart's smaller side from its centre, falls in
		// the second slice, which is Running.
		double angle = Math.toRadians(160), d = Math.min(chart.getWidth(), chart.getHeight()) / 4.0; // in slice 2
		tap(chart, (float) (chart.getWidth() / 2.0 + d * Math.cos(angle)), (float) (chart.getHeight() / 2.0 + d * Math.sin(angle)));
		assertEquals("Running", shadowOf(pie).getNextStartedActivity().getStringExtra("RECORD_CHART_ACTIVITY_TYPE"));
		assertEquals(Intent.ACTION_SEND, shareIntent(pie).getAction());

		// Preference "2" makes the reports show hours. updateWorkoutPreference reloads it before
		// the pie is rebuilt. Running has 6 h and Cycling 5 + 1 = 6 h, so the top tile reads
		// "6.0h" either way.
		PreferenceManager.getDefaultSharedPreferences(tracker).edit().putString("report_display_preference", "2").commit();
		WorkoutDetails.updateWorkoutPreference();
		pie = Robolectric.buildActivity(RecordPieChartActivity.class).setup().get();
		assertEquals("6.0h", text(pie, R.id.activityText1));
	}
}
