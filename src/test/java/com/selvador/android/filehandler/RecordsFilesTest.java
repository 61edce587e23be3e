/*
 * Moves workouts through the file formats in both directions. GpxHandler parses GPX text into the
 * database. SaveGpxFile, SaveKmlFile and SaveGoogleMapHtmlFile write the live tables that
 * workout() builds to external storage, and the test reads them back as text. The savers finish in
 * the background, so saved() and the last test run the main looper and wait before asserting.
 * Tests that change the default locale or time zone restore it in finally.
 */
package com.selvador.android.filehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.selvador.android.database.DatabaseHandler;
import com.selvador.android.routetracker.WorkoutDetails;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Rules of the GPX import and of the GPX, KML and HTML exports. */
@RunWith(RobolectricTestRunner.class)
public class RecordsFilesTest {
	private Activity activity;
	private DatabaseHandler db;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		WorkoutDetails.init(activity);
		db = WorkoutDetails.dbHandler;
	}

	private static String track(String... points) {
		StringBuilder s = new StringBuilder("<trk><trkseg>");
		// Every point gets the same position, so only elevation and time differ between points.
		for (String p : points)
			s.append("<trkpt lat=\"48.1\" lon=\"11.5\">").append(p).append("</trkpt>");
		return s.append("</trkseg></trk>").toString();
	}

	private static String point(int ele, String time) {
		return "<ele>" + ele + "</ele><time>" + time + "</time>";
	}

	private Cursor importGpx(GpxHandler handler, String tracks) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// With namespace awareness, the parser reports the GPX 1.1 namespace from the root's xmlns
		// on every element.
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		WorkoutDetails.dbHandler.deleteTables(); // as RouteTrackerListRecords does before an import
		reader.parse(new InputSource(new StringReader("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">" + tracks + "</gpx>")));
		Cursor workouts = WorkoutDetails.dbHandler.fetchAllWorkouts(); // newest first
		// Column 1 of the newest workout holds the name of its route table. Both cursors are read
		// without being moved.
		return WorkoutDetails.dbHandler.fetchAllPoints(workouts.getString(1));
	}

	@Test
	public void gpxImportTakesTheChosenTrackOnly() throws Exception {
		String first = track(point(1, "2025-06-02T07:00:00Z"));
		String second = track(point(2, "2025-06-03T07:00:00Z"), point(3, "2025-06-03T07:01:00Z"));
		// GpxHandler(activity) imports the first track, which has one point, and
		// GpxHandler(activity, 2) imports the second, which has two.
		assertEquals(1, importGpx(new GpxHandler(activity), first + second).getCount());
		assertEquals(2, importGpx(new GpxHandler(activity, 2), first + second).getCount());
		// Both imports stay listed, so deleteTables leaves saved workouts in place.
		assertEquals(2, WorkoutDetails.dbHandler.fetchAllWorkouts().getCount());
	}

	@Test
	public void gpxImportClampsAltitudeJumpsAndSkipsPointsWithoutAFullTime() throws Exception {
		// The 07:03 point has no seconds or zone, so it is dropped. A clamped point is stored at
		// the last kept altitude, so 650 is still measured against 100. The 300 at 07:04 is only
		// 200 above that and is kept.
		Cursor points = importGpx(new GpxHandler(activity), track(point(100, "2025-06-02T07:00:00Z"),
				point(700, "2025-06-02T07:01:00Z"), point(650, "2025-06-02T07:02:00Z"),
				point(300, "2025-06-02T07:03"), point(300, "2025-06-02T07:04:00Z")));
		double[] altitudes = { 100, 100, 100, 300 }; // 700 and 650 jump more than 500 from 100
		assertEquals(altitudes.length, points.getCount());
		for (double altitude : altitudes) {
			assertEquals(altitude, points.getDouble(3), 0);
			points.moveToNext();
		}
	}

	/** Live route and lap tables: points going north with the given heart rates, three laps. */
	private void workout(int... heartRates) {
		db.createNewTables();
		// Each point is 0.001 degrees further north and 60000 ms later than the one before, and
		// heartRates[i] gives its heart rate.
		for (int i = 0; i < heartRates.length; i++)
			db.createPoint(51.5 + i * 0.001, -0.1, 10, 1300000000000L + i * 60000, i * 111, heartRates[i], i * 60000, 2, 0, 0);
		// Each lap is 60000 ms and 111 m long and ends at the latitude of point lap. The totals
		// grow by the same amounts.
		for (int lap = 1; lap <= 3; lap++)
			db.createInfo("Queen's Road " + lap, 51.5 + lap * 0.001, -0.1, 60000, lap * 60000, 111, lap * 111, 0, 2);
	}

	private static String saved(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		for (int i = 0; i < 200; i++) {
			// Each pass runs what the savers posted to the main looper, then waits 25 ms, for
			// about 5 s at most. A file counts as written only once it ends with its closing tag.
			shadowOf(Looper.getMainLooper()).idle();
			String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
			if (text.endsWith("</gpx>") || text.endsWith("</kml>") || text.endsWith("</html>"))
				return text;
			Thread.sleep(25);
		}
		throw new AssertionError("not written: " + name);
	}

	@Test
	public void gpxExportWritesHeartRatesFrom30To240Only() throws Exception {
		workout(29, 30, 240, 241);
		new SaveGpxFile(activity, "hr", "route", "information", new ProgressDialog(activity));
		String gpx = saved("hr.gpx");
		assertTrue(gpx.contains("<tpx:hr>30</tpx:hr>") && gpx.contains("<tpx:hr>240</tpx:hr>"));
		// 29 and 241 are left out, so the kept range is 30 to 240 inclusive.
		assertFalse(gpx.contains("<tpx:hr>29<") || gpx.contains("<tpx:hr>241<"));
	}

	@Test
	public void kmlExportWritesTheRouteColourAsAbgr() throws Exception {
		workout(0, 0);
		new SaveKmlFile(activity, "colour", "route", "information", 0xFF112233, null, new ProgressDialog(activity));
		// KML orders the colour bytes alpha, blue, green, red, so ARGB 0xFF112233 is written as
		// ff332211.
		assertTrue(saved("colour.kml").contains("<color>ff332211</color>"));
	}

	@Test
	public void htmlExportMarksEveryLapButTheLastWhichFillsTheEndWindow() throws Exception {
		workout(0, 0, 0);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the script's numbers
		String html;
		try {
			new SaveGoogleMapHtmlFile(activity, "laps", "route", "information", 0xFF0000FF, null, new ProgressDialog(activity));
			html = saved("laps.html");
		} finally {
			Locale.setDefault(locale);
		}
		// Two attachInfo calls means only laps 1 and 2 get markers, and the third lap's place
		// appears under End.
		assertEquals(2, html.split("attachInfo\\(new google").length - 1);
		// Lap 1 sits at 51.501, written with a point even under the German locale. The apostrophe
		// in the place name is escaped for the script's quoted string.
		assertTrue(html.contains("attachInfo(new google.maps.LatLng(51.501,-0.1), '<table border=\"0\" width=\"300\" /><tr><b>Lap 1</b>"));
		assertTrue(html.contains("<b>Lap 2</b></tr><tr><td>Location</td><td>:</td><td>Queen\\'s Road 2</td>"));
		assertFalse(html.contains("Lap 3"));
		assertTrue(html.contains("<b>End</b></tr><tr><td>Location</td><td>:</td><td>Queen\\'s Road 3</td>"));
	}

	@Test
	public void exportsKeepTheirTimesInAnotherZoneAndLocaleAndTheGpxImportReadsThemBack() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		Locale.setDefault(new Locale("ar"));
		try {
			workout(0, 0); // the first point at 1300000000000 ms: 2011-03-13T07:06:40Z, 08:06:40 in Berlin
			new SaveGpxFile(activity, "zone", "route", "information", new ProgressDialog(activity));
			String gpx = saved("zone.gpx");
			// The GPX time is written in UTC with a Z suffix and plain digits, whatever the
			// default zone and locale are.
			assertTrue(gpx.contains("<time>2011-03-13T07:06:40Z</time>"));
			new SaveKmlFile(activity, "zone", "route", "information", 0, null, new ProgressDialog(activity));
			// The KML description follows Date.toLocaleString, so it does use the default zone and
			// locale.
			assertTrue(saved("zone.kml").contains("<description>" + new Date(1300000000000L).toLocaleString() + "</description>"));
			Cursor points = importGpx(new GpxHandler(activity), gpx.substring(gpx.indexOf("<trk>"), gpx.indexOf("</gpx>")));
			// Reimporting the exported track gives back the exact millisecond time in column 4.
			assertEquals(1300000000000L, points.getLong(4));
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	public void exportsThatCannotMakeTheirFileStillCloseTheProgressDialog() throws Exception {
		workout(0, 0);
		ProgressDialog[] dialogs = { new ProgressDialog(activity), new ProgressDialog(activity), new ProgressDialog(activity) };
		// neither the folder of the name nor the app folder, for the fallback name, exists
		new SaveGpxFile(activity, "missing/x", "route", "information", dialogs[0]);
		new SaveKmlFile(activity, "missing/x", "route", "information", 0, null, dialogs[1]);
		new SaveGoogleMapHtmlFile(activity, "missing/x", "route", "information", 0, null, dialogs[2]);
		// Each dialog is polled up to 200 times every 25 ms while the looper runs what the failed
		// saver posted.
		for (ProgressDialog dialog : dialogs) {
			for (int i = 0; i < 200 && dialog.isShowing(); i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(dialog.isShowing());
		}
	}
}
