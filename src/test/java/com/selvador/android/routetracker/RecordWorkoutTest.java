/*
 * Records workouts on RouteTracker's main screen under Robolectric, driving it through its options
 * menu, its views and simulated GPS fixes, and reading back the screen, private fields, overlays
 * and the workout database. Every fix lies on one longitude, so distances come only from latitude
 * steps; timestamps count seconds from T0. The looper clock is moved with wait, so elapsed time
 * and paces follow it, while the fix timestamps set what is stored. Private fields such as
 * lapTable, geocoder and the overlays are read by reflection through field. A CalendarProvider
 * test provider supplies the calendar for the Stop tests.
 */
package com.selvador.android.routetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.selvador.android.stubs.calendar.CalendarProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 3: recording a workout on RouteTracker's main screen, driven through its menu, views and GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RecordWorkoutTest {
	/**
	 * Base fix time in milliseconds; fix adds whole seconds to it.
	 */
	private static final long T0 = 1700000000000L;
	/**
	 * The calendars table the calendar tests fill before recording.
	 */
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<RouteTracker> controller;
	private RouteTracker rt;
	private RoboMenu menu;

	/**
	 * Builds RouteTracker from the launch intent and inflates its options menu; tap needs menu, so
	 * launch comes first.
	 */
	private void launch() {
		controller = Robolectric.buildActivity(RouteTracker.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		rt = controller.get();
		menu = new RoboMenu(rt);
		rt.onCreateOptionsMenu(menu);
	}

	/**
	 * Selects every item whose title matches, then drains the main looper. The Start item becomes
	 * Stop, both at index 0.
	 */
	private void tap(int title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(rt.getString(title)))
				rt.onOptionsItemSelected(menu.getItem(i));
		idle();
	}

	private LocationManager gps() {
		return (LocationManager) app.getSystemService(LocationManager.class);
	}

	/** A fix 5 m accurate at 18 km/h, secs after T0, on longitude -0.12. */
	private void fix(double lat, int alt, long secs) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-0.12);
		l.setAltitude(alt);
		// Fix time is T0 plus whole seconds, so stored start and end times come out exact.
		l.setTime(T0 + secs * 1000);
		l.setAccuracy(5);
		l.setSpeed(5);
		shadowOf(gps()).simulateLocation(l);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper's clock forward, so timers run and the elapsed time advances by
	 * exactly that many seconds.
	 */
	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String text(int id) {
		return ((TextView) rt.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Compares icons by the drawable resource they were made from.
		return shadowOf(((ImageView) rt.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		return (T) ReflectionHelpers.getField(rt, name);
	}

	private TableLayout laps() {
		return field("lapTable");
	}

	/**
	 * The reverse geocoder is the activity's own, so the address it returns is what lap pins and
	 * calendar events show.
	 */
	private void placeIs(String line) {
		Address address = new Address(Locale.UK);
		address.setAddressLine(0, line);
		shadowOf((Geocoder) field("geocoder")).setFromLocation(Collections.singletonList(address));
	}

	/**
	 * Asserts exactly one workout is saved and returns the cursor as fetchAllWorkouts gives it.
	 */
	private Cursor lastWorkout() {
		Cursor c = WorkoutDetails.dbHandler.fetchAllWorkouts();
		assertEquals(1, c.getCount());
		return c;
	}

	private void back() {
		rt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Counts the map's overlays of one type, such as route segments drawn as ShowRoute.
	 */
	private int count(Class<?> kind) {
		int n = 0;
		for (Overlay o : ((MapView) rt.findViewById(R.id.mapview)).getOverlays())
			n += kind.isInstance(o) ? 1 : 0;
		return n;
	}

	@Test
	public void startRecordAutoLapAndStopSavesTheWorkout() {
		prefs.edit().putBoolean("auto_lap_vibration", true).putBoolean("auto_lap_audio_reminder", true).commit();
		launch();
		tap(R.string.start);
		assertEquals(rt.getString(R.string.stop), menu.getItem(0).getTitle());
		fix(51.5, 10, 0);
		wait(65);
		assertEquals("01:05", text(R.id.elapsedTimeValue));
		fix(51.5054, 30, 120); // 600.8 m north in 120 s, 20 m up
		assertEquals("0.601", text(R.id.distanceValue));
		assertEquals("0.601", text(R.id.mapDistanceValue));
		// Instant pace over the last leg: 120 s for 0.6008 km is 199.7 s/km, shown as 03:19.
		assertEquals("03:19", text(R.id.instantPaceValue));
		// Average pace uses the looper time, not fix time: 65 s / 0.6008 km = 108.2 s/km, or
		// 01:48.
		assertEquals("01:48", text(R.id.averagePaceValue)); // 65 s since Start
		assertEquals("01:48", text(R.id.mapSpeedValue));
		assertEquals("41", text(R.id.caloriesValue)); // 18 km/h for 2 min at 150
		// Elevation rose from 10 m to 30 m, so the gain is 20.0.
		assertEquals("\u2197 20.0", text(R.id.elevationGainValue));
		assertEquals(2, WorkoutDetails.dbHandler.getPointCount());
		assertEquals(2, count(ShowRoute.class)); // the start dot and the first 20 m segment
		assertEquals(1, ((XYSeries) ReflectionHelpers.getField(field("routeTrackerChart"), "elevationSeries")).getItemCount());

		wait(60);
		// RouteTracker starts its notification service at launch; clearing started services here
		// makes the next one read the lap notification.
		shadowOf(app).clearStartedServices();
		// 0.0108° of latitude is about 1201.6 m in total, crossing the 1 km lap.
		fix(51.5108, 25, 240); // past 1 km: auto lap
		assertEquals("\u2198 5.0", text(R.id.elevationLossValue));
		TableRow row = (TableRow) laps().getChildAt(0);
		String[] cells = new String[4];
		for (int i = 0; i < 4; i++)
			cells[i] = ((TextView) row.getChildAt(i)).getText().toString();
		// Lap 1 covers 1.20 km in 125 s (65 + 60 idled), so the pace is 125 / 1.2016 ≈ 104 s,
		// shown as 01:44.
		assertEquals(Arrays.asList("1", "1.20", "02:05", "01:44"), Arrays.asList(cells));
		assertEquals(1, ((LocationOverlay) field("pushPinOverlay")).size());
		Intent note = shadowOf(app).getNextStartedService();
		assertEquals(rt.getString(R.string.notification_alert) + " 1.202km", note.getStringExtra(NotificationService.EXTRA_DESCRIPTION));
		assertEquals(300, shadowOf((Vibrator) rt.getSystemService(Vibrator.class)).getMilliseconds());
		// With the audio reminder on, 125 s is spoken as its minutes and seconds.
		assertEquals(Arrays.asList("Lap Time", "2 Minutes", "5 Seconds"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

		tap(R.string.stop);
		assertEquals(rt.getString(R.string.start), menu.getItem(0).getTitle());
		assertEquals(1, ((LocationOverlay) field("stopOverlay")).size());
		// Stop closes a second lap, so the table has two rows.
		assertEquals(2, laps().getChildCount());
		GeoPoint centre = ((MapView) rt.findViewById(R.id.mapview)).getMapCenter();
		// The map is centred midway between the first and last fix: (51.5 + 51.5108) / 2 =
		// 51.5054°, with 1 microdegree allowed for rounding.
		assertEquals(51505400, centre.getLatitudeE6(), 1);
		assertEquals(-120000, centre.getLongitudeE6());
		Cursor w = lastWorkout();
		assertEquals("Running", w.getString(4));
		// Stored duration is 125 s in ms, the looper time, while distance follows the fixes.
		assertEquals(125000, w.getLong(6));
		assertEquals(1201.6, w.getFloat(7), 0.5);
		assertEquals(83.4, w.getFloat(10), 0.01);
		assertEquals(20, w.getDouble(11), 0);
		assertEquals(5, w.getDouble(12), 0);
		assertEquals(3, WorkoutDetails.dbHandler.getPointCount(w.getString(1)));
		assertEquals(2, WorkoutDetails.dbHandler.getInfoCount(w.getString(2)));
	}

	@Test
	public void aCoarseFirstFixIsNeitherDrawnNorStored() {
		launch();
		tap(R.string.start);
		Location coarse = new Location(LocationManager.GPS_PROVIDER);
		coarse.setLatitude(51.49);
		coarse.setTime(T0);
		// 50 m is coarser than the threshold, so this fix is dropped and the next one becomes the
		// first point.
		coarse.setAccuracy(50); // the accuracy preference defaults to 20 m
		shadowOf(gps()).simulateLocation(coarse);
		idle();
		fix(51.5, 10, 10);
		assertEquals(1, count(ShowRoute.class));
		assertEquals(1, WorkoutDetails.dbHandler.getPointCount());
		// Drawing the map runs every overlay's draw with a single accepted point; the test passes
		// if nothing throws.
		rt.findViewById(R.id.mapview).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void longClickPausesClickResumesThenTakesAManualLap() {
		launch();
		tap(R.string.start);
		fix(51.5, 10, 0);
		View page = rt.findViewById(R.id.workoutStatistics);
		wait(10);
		// A long click pauses the clock: 30 s pass but the time stays at 00:10. A click resumes
		// it, and 5 more seconds give 00:15.
		page.performLongClick();
		wait(30);
		assertEquals("00:10", text(R.id.elapsedTimeValue));
		page.performClick();
		wait(5);
		assertEquals("00:15", text(R.id.elapsedTimeValue));
		assertEquals(0, laps().getChildCount());
		fix(51.5027, 10, 60); // 300 m
		// A click while running takes a manual lap at 300 m.
		page.performClick();
		assertEquals(1, laps().getChildCount());
		// The next lap is counted from the manual lap, so 1100 m total is only 800 m into it and
		// adds no row.
		fix(51.5099, 10, 120); // 1100 m: the countdown restarted at 300 m
		assertEquals(1, laps().getChildCount());
	}

	@Test
	public void activityTypeChoiceChangesTheIconAndGoesWithTheNextWorkout() {
		launch();
		rt.findViewById(R.id.activityIcon).performClick();
		// Item 1 of the type dialog is Cycling; the choice is saved to preferences and used by the
		// next recording.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(R.drawable.activity_cycling, icon(R.id.activityIcon));
		assertEquals("Cycling", prefs.getString("key_runkeeper_activity_type", null));
		tap(R.string.start);
		fix(51.5, 10, 0);
		fix(51.5054, 10, 120);
		tap(R.string.stop);
		assertEquals("Cycling", lastWorkout().getString(4));
	}

	@Test
	public void mapPageControlsAndLapPinDetails() {
		launch();
		View stats = rt.findViewById(R.id.mapStatisticsLayout);
		// The statistics button toggles the overlay panel between GONE and VISIBLE.
		rt.findViewById(R.id.map_statistics_button).performClick();
		assertEquals(View.GONE, stats.getVisibility());
		rt.findViewById(R.id.map_statistics_button).performClick();
		assertEquals(View.VISIBLE, stats.getVisibility());
		rt.findViewById(R.id.map_compass_button).performClick();
		assertFalse(((MyLocationOverlay) field("myLocationOverlay")).isCompassEnabled());
		MapView map = (MapView) rt.findViewById(R.id.mapview);
		rt.findViewById(R.id.map_satellite_button).performClick();
		assertTrue(map.isSatellite());
		rt.findViewById(R.id.map_target_button).performClick();
		assertEquals(rt.getString(R.string.follow_my_position_off), ShadowToast.getTextOfLatestToast());
		rt.findViewById(R.id.map_target_button).performClick();
		assertEquals(rt.getString(R.string.follow_my_position_on), ShadowToast.getTextOfLatestToast());
		CustomViewPager pager = (CustomViewPager) rt.findViewById(R.id.workoutViewPager);
		// Locking makes the map clickable and stops paging, so touches reach the map; a second
		// press undoes both.
		rt.findViewById(R.id.map_lock_button).performClick();
		assertFalse(pager.isPagingEnabled());
		assertTrue(map.isClickable());
		assertEquals(R.drawable.ic_menu_unlock, icon(R.id.map_lock_button));

		placeIs("High St");
		tap(R.string.start);
		fix(51.5, 10, 0);
		wait(125);
		// The map follows the position, so after the auto lap its centre is the lap pin, and a
		// touch just above the centre hits it.
		fix(51.5108, 10, 240); // auto lap; the map follows to the pin
		Point pin = map.getProjection().toPixels(map.getMapCenter(), null);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pin.x, pin.y - 10, 0));
		View buttons = rt.findViewById(R.id.mapButtonLayout);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		ShadowAlertDialog lap = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(rt.getString(R.string.lap) + " 1", lap.getTitle());
		// The pin dialog shows the geocoded line with a trailing space, then lap time, distance
		// and pace, the same figures as the lap row.
		assertEquals("High St \n" + rt.getString(R.string.lap_time) + " : 02:05\n" + rt.getString(R.string.lap_distance)
				+ " : 1.20km\n" + rt.getString(R.string.lap_pace) + " : 01:44/km", lap.getMessage());
		// The map buttons shown by the touch hide again after 5 s.
		wait(5);
		assertEquals(View.GONE, buttons.getVisibility());
		rt.findViewById(R.id.map_lock_button).performClick();
		assertTrue(pager.isPagingEnabled());
		assertFalse(map.isClickable());
		assertEquals(R.drawable.ic_menu_lock, icon(R.id.map_lock_button));
	}

	@Test
	public void gpsSignalFollowsStatusAndLongPressOpensSettingsOnlyWhenGpsIsOff() {
		launch();
		int[][] events = { { GpsStatus.GPS_EVENT_STARTED, R.drawable.gps_searching },
				{ GpsStatus.GPS_EVENT_FIRST_FIX, R.drawable.gps_fixed }, { GpsStatus.GPS_EVENT_STOPPED, R.drawable.gps_off } };
		for (int[] event : events) {
			// Each status event goes to every registered GPS status listener, and the signal icon
			// must match afterwards.
			for (GpsStatus.Listener l : shadowOf(gps()).getGpsStatusListeners())
				l.onGpsStatusChanged(event[0]);
			assertEquals(event[1], icon(R.id.gpsSignal));
		}
		// With GPS on, the long press starts nothing; with it off, it opens location settings.
		rt.findViewById(R.id.gpsSignal).performLongClick();
		assertNull(shadowOf(rt).getNextStartedActivity());
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		rt.findViewById(R.id.gpsSignal).performLongClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(rt).getNextStartedActivity().getAction());
	}

	@Test
	public void backAsksWhileRecordingAndRecordsWaitsForStop() {
		launch();
		tap(R.string.menu_records);
		assertEquals(RouteTrackerListRecords.class.getName(), shadowOf(rt).getNextStartedActivity().getComponent().getClassName());
		tap(R.string.start);
		fix(51.5, 10, 0);
		// While recording, Records is refused with a toast and no activity starts.
		tap(R.string.menu_records);
		assertEquals(rt.getString(R.string.please_stop_recording), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(rt).getNextStartedActivity());
		back();
		// No on the exit dialog keeps recording and the activity open.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(WorkoutDetails.isRecording);
		assertFalse(rt.isFinishing());
		back();
		// Yes stops the workout, closing its lap, and finishes the activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, laps().getChildCount());
		assertFalse(WorkoutDetails.isRecording);
		assertTrue(rt.isFinishing());
	}

	@Test
	public void stopAddsTheWorkoutToTheFirstCalendar() {
		prefs.edit().putBoolean("calendar_update_preference", true).commit();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		ContentResolver cr = app.getContentResolver();
		// Two calendars are inserted; the event must go to the first one, id 1.
		for (String name : new String[] { "Personal", "Work" }) {
			ContentValues calendar = new ContentValues();
			calendar.put("calendar_displayName", name);
			cr.insert(CALENDARS, calendar);
		}
		launch();
		tap(R.string.start);
		fix(51.5, 10, 0);
		wait(60);
		placeIs("High St");
		// The event runs from T0 to T0 + 120 s by fix time, but the description's duration is the
		// 60 s idled, so the pace is 60 / 0.601 ≈ 99.8 s, shown as 01:39.
		fix(51.5054, 10, 120);
		tap(R.string.stop);
		Cursor e = cr.query(Uri.parse("content://com.android.calendar/events"), null, null, null, null);
		assertEquals(1, e.getCount());
		e.moveToFirst();
		assertEquals(1, e.getInt(e.getColumnIndex("calendar_id")));
		assertEquals(rt.getString(R.string.app_name), e.getString(e.getColumnIndex("title")));
		assertEquals(T0, e.getLong(e.getColumnIndex("dtstart")));
		assertEquals(T0 + 120000, e.getLong(e.getColumnIndex("dtend")));
		assertEquals("High St ", e.getString(e.getColumnIndex("eventLocation")));
		assertTrue(e.getString(e.getColumnIndex("description")).startsWith(rt.getString(R.string.distance_with_colon) + "0.601km\n"
				+ rt.getString(R.string.duration_with_colon) + "01:00\n" + rt.getString(R.string.pace_with_colon) + "01:39\n"));
	}

	@Test
	public void notificationServiceRunsInTheForegroundUntilRouteTrackerCloses() {
		launch();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is built from the intent launch sent and run through onStartCommand so it
		// posts its foreground notification.
		NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals(rt.getString(R.string.app_name), note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(rt.getString(R.string.rt_launched), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(RouteTracker.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		// Destroying RouteTracker stops the service.
		controller.pause().stop().destroy();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void spokenAnnouncements() {
		TextToSpeechReminder reminder = new TextToSpeechReminder(app);
		// 3725000 ms is 1 h 2 min 5 s, and 65000 ms is 1 min 5 s; the hours part is spoken only
		// when non-zero.
		reminder.announceLapDetails(3725000, 1000, 1000, "km");
		reminder.announceLapDetails(65000, 1000, 1000, "km");
		reminder.announceActivityStart();
		reminder.announceActivityStop();
		assertEquals(Arrays.asList("Lap Time", "1 Hours", "2 Minutes", "5 Seconds", "Lap Time", "1 Minutes", "5 Seconds",
				"Activity Started", "Activity Stopped"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	/** Start with GPS off, Stop with no point, Stop with no calendar. */
	@Test
	public void startAndStopBranches() {
		prefs.edit().putBoolean("calendar_update_preference", true).commit();
		// The provider is set up with no calendars, so the third Stop saves the workout but fails
		// the calendar update.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		launch();
		// Start with GPS disabled only shows a toast and leaves the menu and the recording flag
		// unchanged.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(R.string.start);
		assertEquals(rt.getString(R.string.no_location_provider), ShadowToast.getTextOfLatestToast());
		assertEquals(rt.getString(R.string.start), menu.getItem(0).getTitle());
		assertFalse(WorkoutDetails.isRecording);
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tap(R.string.start);
		// Stop with no accepted point saves nothing and reports no data.
		tap(R.string.stop);
		assertEquals(rt.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(0, WorkoutDetails.dbHandler.fetchAllWorkouts().getCount());
		tap(R.string.start);
		fix(51.5, 10, 0);
		tap(R.string.stop);
		assertEquals(rt.getString(R.string.update_calendar_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, WorkoutDetails.dbHandler.fetchAllWorkouts().getCount());
	}
}
