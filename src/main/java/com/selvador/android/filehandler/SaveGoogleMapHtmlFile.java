/*
 * Writes a recorded workout to a standalone HTML page that shows it on a Google Map, on external
 * storage. The constructor calls startSaving at once. startSaving reads the track bounds and point
 * count on the calling thread, shows the progress dialog, then builds the page on a new worker
 * thread with an XmlSerializer. The page's inline script defines initialize (fits the map and
 * places lap markers), drawPath (sampled route polyline, start and end markers, elevation request
 * and chart) and attachInfo. Progress goes back through the shared handler; saveSuccess turns
 * false on any failure, and the dialog is dismissed when the worker finishes.
 */
package com.selvador.android.filehandler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.selvador.android.googleweather.WeatherCondition;
import com.selvador.android.routetracker.LapInformation;
import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class SaveGoogleMapHtmlFile {
	/**
	 * Caps the route polyline size: the sampling step is the track point count divided by this
	 * value, plus one, so long tracks are thinned rather than written in full.
	 */
	private final int MAXIMUM_TRACK_POINTS = 1800;
	/**
	 * Upper bound on the 'samples' value placed in the elevation request written into the page.
	 */
	private final int MAXIMUM_ELEVATION_POINTS = 512;
	/**
	 * Starts true and is only ever set to false, by the worker thread, when creating, opening or
	 * writing the file fails.
	 */
	private boolean saveSuccess = true;
	private Context mContext;
	private ProgressDialog mProgressDialog;

	/**
	 * Saving starts inside the constructor, so the progress dialog must be usable when the object
	 * is built; the result is read later through saved().
	 */
	public SaveGoogleMapHtmlFile(Context context, final String filename,
			final String trackPointTable, String infoTable, int routeColor,
			WeatherCondition currentWeather, ProgressDialog progressDialog) {
		mContext = context;
		mProgressDialog = progressDialog;
		startSaving(trackPointTable, infoTable, filename, currentWeather,
				routeColor);
	}

	/**
	 * Returns the flag as last written. startSaving returns as soon as the worker thread starts,
	 * so the value can still change until the dialog is dismissed.
	 */
	public boolean saved() {
		return saveSuccess;
	}

	/**
	 * Created when the object is constructed, so it is bound to the constructing thread's looper;
	 * progress updates posted from the worker run there.
	 */
	Handler handler = new Handler();

	/**
	 * Bounds and the point count are read here before the thread starts; the worker later reopens
	 * both cursors itself and writes the whole page in one pass.
	 */
	public void startSaving(final String trackPointTable, final String infoTable,
			final String filename, WeatherCondition currentWeather,
			final int routeColor) {
		// This cursor is used only for its row count, which becomes the progress maximum.
		Cursor c = WorkoutDetails.dbHandler.fetchAllPoints(trackPointTable);
		final double maxLatitude = WorkoutDetails.dbHandler
				.getMaximumLatitude(trackPointTable);
		final double minLatitude = WorkoutDetails.dbHandler
				.getMinimumLatitude(trackPointTable);
		final double maxLongitude = WorkoutDetails.dbHandler
				.getMaximumLongitude(trackPointTable);
		final double minLongitude = WorkoutDetails.dbHandler
				.getMinimumLongitude(trackPointTable);
		// Indicate the progress
		mProgressDialog.setTitle(R.string.saving_html_file);
		// Progress is later set to pathPointCount * rate, which is measured against this full
		// count of track points.
		mProgressDialog.setMax(c.getCount());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// Closed right away because only the count was needed; drawPath's points come from a fresh
		// cursor opened inside the worker.
		c.close();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Spaces, commas and colons become underscores, so "Run 1, 10:30" becomes
				// "Run_1__10_30.html" at the root of external storage.
				File file = new File(Environment.getExternalStorageDirectory()
						+ File.separator
						+ filename.replace(" ", "_").replace(",", "_")
								.replace(":", "_") + ".html");
				try {
					// createNewFile returns false without throwing when the file already exists;
					// the stream opened below then overwrites it.
					file.createNewFile();
				} catch (IOException e) {
					// it seems there is something wrong with file name
					Calendar myCalendar = Calendar.getInstance();
					myCalendar.setTimeInMillis(System.currentTimeMillis());
					String myFileName = mContext.getString(R.string.app_path)
							+ File.separator + myCalendar.getTime().toGMTString();
					file = new File(Environment.getExternalStorageDirectory()
							+ File.separator
							+ myFileName.replace(" ", "_").replace(",", "_")
									.replace(":", "_") + ".html");
					try {
						file.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
						saveSuccess = false;
					}
				}
				// Writing happens only if either the first or the fallback path now exists;
				// otherwise only the dialog is dismissed.
				if (file.exists()) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
					} catch (FileNotFoundException e2) {
						saveSuccess = false;
					}
					XmlSerializer xmlSerializer = Xml.newSerializer();
					try {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(mContext);
						// A stored "1" (also the default) selects kilometres; any other value
						// selects miles.
						boolean unitInKM = sharedPreferences.getString(
								"unit_preference", "1").equals("1");
						// unit and unitName are handed together to LapInformation's distance and
						// pace formatters: 1000 with the km label, 1609 with the mile label.
						int unit = 1000;
						if (unitInKM) {
							unit = 1000;
						} else {
							unit = 1609;
						}
						String unitName = unitInKM ? mContext.getString(R.string.km)
								: mContext.getString(R.string.mile);
						// The US locale gives '.' as the decimal point, so coordinates print as
						// valid JavaScript numbers whatever the device locale; latitudes and
						// longitudes stay below 1000, so no grouping separator appears.
						NumberFormat nf = DecimalFormat.getInstance(Locale.US);
						// Set the maximum fraction digits of number format to
						// 6
						nf.setMaximumFractionDigits(6);
						// A null encoding leaves the serializer's default in place.
						xmlSerializer.setOutput(fos, null);
						xmlSerializer.startTag(null, "html");
						xmlSerializer.startTag(null, "head");
						xmlSerializer.startTag(null, "meta");
						xmlSerializer.attribute(null, "name", "viewport");
						xmlSerializer.attribute(null, "content",
								"initial-scale=1.0, user-scalable=no");
						xmlSerializer.endTag(null, "meta");
						xmlSerializer.startTag(null, "meta");
						xmlSerializer.attribute(null, "http-equiv",
								"content-type");
						xmlSerializer.attribute(null, "content",
								"text/html; charset=UTF-8");
						xmlSerializer.endTag(null, "meta");
						xmlSerializer.startTag(null, "title");
						// The page title is the file name with path separators turned into dashes,
						// followed by the weather when one is given.
						if (currentWeather != null) {
							// Record the current weather condition and
							// temperature
							String temp = sharedPreferences.getString(
									"temperature_preference", "1").equals("1") ? currentWeather
									.getTempCelsius()
									+ mContext
											.getString(R.string.celsius_degree)
									: currentWeather.getTempFahrenheit()
											+ mContext
													.getString(R.string.fahrenheit_degree);
							String weatherInfo = temp + " "
									+ currentWeather.getHumidity() + " "
									+ currentWeather.getCondition();
							xmlSerializer.text(filename.replace(File.separator,
									"-") + " " + weatherInfo);
						} else {
							xmlSerializer.text(filename.replace(File.separator,
									"-"));
						}
						xmlSerializer.endTag(null, "title");
						xmlSerializer.startTag(null, "link");
						xmlSerializer
								.attribute(
										null,
										"href",
										"http://code.google.com/apis/maps/documentation/javascript/examples/default.css");
						xmlSerializer.attribute(null, "rel", "stylesheet");
						xmlSerializer.attribute(null, "type", "text/css");
						xmlSerializer.endTag(null, "link");
						xmlSerializer.startTag(null, "script");
						xmlSerializer
								.attribute(null, "type", "text/javascript");
						xmlSerializer
								.attribute(null, "src", "http://www.google.com/jsapi");
						// Writing empty text closes the start tag, so the script element gets a
						// separate closing tag instead of being written self-closing.
						xmlSerializer.text("");
						xmlSerializer.endTag(null, "script");
						xmlSerializer.startTag(null, "script");
						xmlSerializer
								.attribute(null, "type", "text/javascript");
						xmlSerializer
								.attribute(
										null,
										"src",
										"http://maps.google.com/maps/api/js?v=3.4&sensor=false&language="
												+ Locale.getDefault()
														.toString());
						xmlSerializer.text("");
						xmlSerializer.endTag(null, "script");
						xmlSerializer.startTag(null, "script");
						xmlSerializer
								.attribute(null, "type", "text/javascript");
						// These globals are shared by initialize, drawPath, plotElevation and
						// attachInfo in the generated script.
						xmlSerializer.text("var elevator;");
						xmlSerializer.text("var map;");
						xmlSerializer.text("var chart;");
						// Add information windows to marks
						xmlSerializer
								.text("var oldwindow = new google.maps.InfoWindow();");
						// Add polylines
						xmlSerializer.text("var polyline;");
						// Add charts
						xmlSerializer
								.text("google.load(\"visualization\", \"1\", {packages: [\"columnchart\"]});");

						xmlSerializer.text("function initialize() {");
						// The first centre is the midpoint of the stored bounds; fitBounds below
						// then sets the zoom so the whole box is visible.
						xmlSerializer
								.text("var centerLatlng = new google.maps.LatLng("
										+ String.valueOf((maxLatitude + minLatitude) / 2)
										+ ","
										+ String.valueOf((maxLongitude + minLongitude) / 2)
										+ ");");
						xmlSerializer
								.text("var myOptions = {center: centerLatlng,mapTypeId: google.maps.MapTypeId.ROADMAP}\n");
						xmlSerializer
								.text("map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions);");
						xmlSerializer
								.text("map.fitBounds(new google.maps.LatLngBounds(new google.maps.LatLng("
										+ minLatitude
										+ ","
										+ minLongitude
										+ "), new google.maps.LatLng("
										+ maxLatitude
										+ ","
										+ maxLongitude + ")));");
						// initialize calls drawPath here, then emits one attachInfo call per lap
						// below; its closing brace is written only after the lap loop.
						xmlSerializer
								.text("elevator = new google.maps.ElevationService();drawPath();\n");

						// Attaches a Looper to this worker thread; each save runs on a new thread,
						// so it is prepared once per thread.
						Looper.prepare();

						// Get all information and drop a mark on the map to
						// show the location
						Cursor infoCursor = WorkoutDetails.dbHandler
								.fetchAllInfos(infoTable);
						int count = 1;
						// The loop exits as soon as the cursor reports it is on the last row,
						// checked before each row is written.
						while (true) {
							if (infoCursor.isLast()) {
								break;
							}
							// Columns 1 to 7 of the info row feed LapInformation in order; column
							// 1 is also written directly as the location text.
							LapInformation li = new LapInformation(
									infoCursor.getString(1), infoCursor.getDouble(2),
									infoCursor.getDouble(3), infoCursor.getLong(4),
									infoCursor.getLong(5), infoCursor.getFloat(6),
									infoCursor.getFloat(7));
							// Opens a JavaScript call whose second argument is a single-quoted
							// string; the serialized table markup that follows becomes that
							// string's content.
							xmlSerializer
									.text("attachInfo(new google.maps.LatLng("
											+ nf.format(li.getLatitude())
											+ ","
											+ nf.format(li.getLongitude())
											+ "), '");
							// The serializer escapes markup characters in text, and the page's
							// script treats the result as HTML once it is shown in the info
							// window.
							xmlSerializer.startTag(null, "table");
							xmlSerializer.attribute(null, "border", "0");
							xmlSerializer.attribute(null, "width", "300");
							xmlSerializer.endTag(null, "table");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "b");
							// Laps are numbered from 1 in cursor order, so the third row read is
							// labelled "Lap 3".
							xmlSerializer.text(mContext
									.getString(R.string.lap)
									+ " " + count);
							xmlSerializer.endTag(null, "b");
							xmlSerializer.endTag(null, "tr");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(mContext
									.getString(R.string.location));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(":");
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							// Apostrophes are escaped so a location such as "O'Hare" cannot end
							// the surrounding JavaScript string early.
							xmlSerializer.text(infoCursor.getString(1).replace("'", "\\'"));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.endTag(null, "tr");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(mContext
									.getString(R.string.elapse_time));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(":");
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(li.getTotalTimeString());
							xmlSerializer.endTag(null, "td");
							xmlSerializer.endTag(null, "tr");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(mContext
									.getString(R.string.total_distance));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(":");
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(li
									.getTotalDistanceString(unit, unitName));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.endTag(null, "tr");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(mContext
									.getString(R.string.lap_time));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(":");
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(li.getLapTimeString());
							xmlSerializer.endTag(null, "td");
							xmlSerializer.endTag(null, "tr");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(mContext
									.getString(R.string.lap_distance));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(":");
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(li
									.getLapDistanceString(unit, unitName));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.endTag(null, "tr");
							xmlSerializer.startTag(null, "tr");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(mContext
									.getString(R.string.lap_pace));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(":");
							xmlSerializer.endTag(null, "td");
							xmlSerializer.startTag(null, "td");
							xmlSerializer.text(li
									.getLapPaceString(unit, unitName));
							xmlSerializer.endTag(null, "td");
							xmlSerializer.endTag(null, "tr");
							// The heart rate row appears only when the average is positive, so
							// zero or negative values leave it out.
							int avghr = li.getAverageHeartRate();
							if (avghr > 0) {
								xmlSerializer.startTag(null, "tr");
								xmlSerializer.startTag(null, "td");
								xmlSerializer
										.text(mContext
												.getString(R.string.heart_rate_bpm));
								xmlSerializer.endTag(null, "td");
								xmlSerializer.startTag(null, "td");
								xmlSerializer.text(":");
								xmlSerializer.endTag(null, "td");
								xmlSerializer.startTag(null, "td");
								xmlSerializer.text(String.valueOf(avghr));
								xmlSerializer.endTag(null, "td");
								xmlSerializer.endTag(null, "tr");
							}
							// Closes the string and the attachInfo call started for this lap.
							xmlSerializer.text("');\n");
							count++;
							infoCursor.moveToNext();
						}
						// Closes initialize.
						xmlSerializer.text("}");
						Cursor c = WorkoutDetails.dbHandler
								.fetchAllPoints(trackPointTable);
						xmlSerializer.text("function drawPath() {");
						xmlSerializer
								.text("chart = new google.visualization.ColumnChart(document.getElementById('elevation_chart'));");
						xmlSerializer
								.text("var imageGo = 'http://maps.google.com/mapfiles/kml/paddle/go.png';");
						// The first track row becomes the start marker position; the cursor is
						// read without repositioning, so its starting row decides the start point.
						xmlSerializer
								.text("var goLatLng = new google.maps.LatLng("
										+ nf.format(c.getDouble(1))
										+ ","
										+ nf.format(c.getDouble(2)) + ");\n");
						xmlSerializer
								.text("var beachMarker = new google.maps.Marker({position: goLatLng, map: map,icon: imageGo});");
						xmlSerializer.text("var pathCoordinates = [");
						int pathPointCount = 0;
						// Calculate the sample rate against the total track
						// points so that at most MAXIMUM_TRACK_POINTS samples
						// are written
						int rate = c.getCount()
								/ MAXIMUM_TRACK_POINTS + 1;
						while (true) {
							xmlSerializer.text("new google.maps.LatLng("
									+ nf.format(c.getDouble(1)) + ","
									+ nf.format(c.getDouble(2)) + "),\n");
							// move(rate) jumps ahead by rate rows; a jump past the end leaves the
							// cursor after the last row, which the check below handles.
							c.move(rate);
							pathPointCount++;
							// pathPointCount * rate is roughly the number of rows consumed so far,
							// measured against the max set from the full point count.
							final int v = pathPointCount * rate;
							// v is copied into a final local so the posted Runnable sees this
							// iteration's value.
							handler.post(new Runnable() {

								@Override
								public void run() {
									mProgressDialog.setProgress(v);
								}
							});
							// Whether the step lands on the last row or past it, the cursor is
							// moved to the last row and it is written without a trailing comma, so
							// the route always ends at the final recorded point.
							if (c.isLast() || c.isAfterLast()) {
								c.moveToLast();
								xmlSerializer.text("new google.maps.LatLng("
										+ nf.format(c.getDouble(1))
										+ ","
										+ nf.format(c.getDouble(2)) + ")");
								break;
							}
						}

						// Closes the pathCoordinates array literal.
						xmlSerializer.text("];");
						xmlSerializer
								.text("var imageStop = 'http://maps.google.com/mapfiles/kml/paddle/stop.png';");

						// The cursor is still on the last row from the loop above, so this is the
						// route's end point.
						xmlSerializer
								.text("var stopLatLng = new google.maps.LatLng("
										+ nf.format(c.getDouble(1))
										+ ","
										+ nf.format(c.getDouble(2)) + ");\n");
						xmlSerializer
								.text("var beachMarker = new google.maps.Marker({position: stopLatLng, map: map,icon: imageStop});");

						// Add information window to end point
						xmlSerializer
								.text("var infowindow = new google.maps.InfoWindow({content: '");
						// The end marker's window shows the last info row, with a short table of
						// location, elapsed time and total distance.
						infoCursor.moveToLast();
						LapInformation li = new LapInformation(
								infoCursor.getString(1), infoCursor.getDouble(2),
								infoCursor.getDouble(3), infoCursor.getLong(4),
								infoCursor.getLong(5), infoCursor.getFloat(6),
								infoCursor.getFloat(7));
						xmlSerializer.startTag(null, "table");
						xmlSerializer.attribute(null, "border", "0");
						xmlSerializer.attribute(null, "width", "300");
						xmlSerializer.endTag(null, "table");
						xmlSerializer.startTag(null, "tr");
						xmlSerializer.startTag(null, "b");
						xmlSerializer.text(mContext.getString(R.string.end));
						xmlSerializer.endTag(null, "b");
						xmlSerializer.endTag(null, "tr");
						xmlSerializer.startTag(null, "tr");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(mContext
								.getString(R.string.location));
						xmlSerializer.endTag(null, "td");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(":");
						xmlSerializer.endTag(null, "td");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(infoCursor.getString(1).replace("'", "\\'"));
						xmlSerializer.endTag(null, "td");
						xmlSerializer.endTag(null, "tr");
						xmlSerializer.startTag(null, "tr");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(mContext
								.getString(R.string.elapse_time));
						xmlSerializer.endTag(null, "td");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(":");
						xmlSerializer.endTag(null, "td");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(li.getTotalTimeString());
						xmlSerializer.endTag(null, "td");
						xmlSerializer.endTag(null, "tr");
						xmlSerializer.startTag(null, "tr");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(mContext
								.getString(R.string.total_distance));
						xmlSerializer.endTag(null, "td");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(":");
						xmlSerializer.endTag(null, "td");
						xmlSerializer.startTag(null, "td");
						xmlSerializer.text(li
								.getTotalDistanceString(unit, unitName));
						xmlSerializer.endTag(null, "td");
						xmlSerializer.endTag(null, "tr");
						// Closes the content string and the InfoWindow options.
						xmlSerializer.text("'});");
						infoCursor.close();
						// beachMarker was reassigned to the stop marker, so this click handler
						// opens the end window on that marker only.
						xmlSerializer
								.text("google.maps.event.addListener(beachMarker,'click',function() {oldwindow.close();infowindow.open(map,beachMarker);oldwindow=infowindow;});");

						xmlSerializer.text("var evaluationCoordinates = [");
						c.moveToFirst();
						// Sample the track points for the elevation request
						rate = c.getCount() / 255 + 1;
						while (true) {
							xmlSerializer
									.text("new google.maps.LatLng("
											+ nf.format(c.getDouble(1))
											+ ","
											+ nf.format(c.getDouble(2)) + "),\n");
							c.move(rate);
							// Same end handling as the polyline loop: the last row is always the
							// final path entry.
							if (c.isLast() || c.isAfterLast()) {
								c.moveToLast();
								xmlSerializer
										.text("new google.maps.LatLng("
												+ nf.format(c.getDouble(1))
												+ ","
												+ nf.format(c.getDouble(2))
												+ ")");
								break;
							}
						}
						xmlSerializer.text("];");
						// The number of elevation samples requested is pathPointCount, the number of
						// polyline rows written before the last point, capped at
						// MAXIMUM_ELEVATION_POINTS (512).
						if (pathPointCount >= MAXIMUM_ELEVATION_POINTS) {
							// Example: 5000 points gives pathPointCount about 1667, which is over
							// 512, so 512 samples are requested; 300 points give 300 written rows
							// before the end, so 300 samples.
							xmlSerializer
									.text("var pathRequest = {'path': evaluationCoordinates,'samples':"
											+ String.valueOf(MAXIMUM_ELEVATION_POINTS)
											+ "}\n");
						} else {
							xmlSerializer
									.text("var pathRequest = {'path': evaluationCoordinates,'samples':"
											+ String.valueOf(pathPointCount) + "}\n");
						}
						xmlSerializer
								.text("elevator.getElevationAlongPath(pathRequest, plotElevation);");
						// plotElevation builds a column chart of the returned elevations and shows
						// the hidden chart div; on any non-OK status it does nothing.
						xmlSerializer
								.text("function plotElevation(results, status) {");
						xmlSerializer
								.text("if (status == google.maps.ElevationStatus.OK) {");
						xmlSerializer.text("elevations = results;");
						xmlSerializer.text("var elevationPath = [];");
						xmlSerializer
								.text("for (var i = 0; i != results.length; i++) {elevationPath.push(elevations[i].location);}\n");
						xmlSerializer
								.text("var data = new google.visualization.DataTable();");
						xmlSerializer
								.text("data.addColumn('string', 'Sample');");
						xmlSerializer
								.text("data.addColumn('number', 'Elevation');");
						xmlSerializer
								.text("for (var i = 0; i != results.length; i++) { data.addRow(['', elevations[i].elevation]); }\n");
						xmlSerializer
								.text("document.getElementById('elevation_chart').style.display = 'block';");
						xmlSerializer
								.text("chart.draw(data, { width: 1024, height: 200, legend: 'none', titleY: 'Elevation (m)'});");
						xmlSerializer.text("}}\n");
						// Masking with 0xFFFFFF drops the alpha byte, so an ARGB colour 0xFFFF0000
						// is written as "#ff0000".
						xmlSerializer
								.text("var pathOptions = { path: pathCoordinates, strokeColor: '"
										+ String.format("#%06x", 0xFFFFFF & routeColor)
										+ "', opacity: 0.5,  map: map}\n");
						// Creating the polyline finishes drawPath; its closing brace is part of
						// this text.
						xmlSerializer.text("polyline = new google.maps.Polyline(pathOptions);}\n");
						c.close();
						// attachInfo places a marker at the given position and binds its own info
						// window to a click.
						xmlSerializer
								.text("function attachInfo(location, info) {");
						// Drop an anchor on the map
						xmlSerializer
								.text("var marker = new google.maps.Marker({position: location, map: map});");
						xmlSerializer.text("marker.setTitle('');");
						xmlSerializer
								.text("var infowindow = new google.maps.InfoWindow({content: info});");
						// oldwindow holds the last opened window, and each click closes it first,
						// so at most one lap window is open at a time.
						xmlSerializer
								.text("google.maps.event.addListener(marker,'click',function() {oldwindow.close();infowindow.open(map,marker);oldwindow=infowindow;});}");
						xmlSerializer.endTag(null, "script");
						xmlSerializer.endTag(null, "head");
						xmlSerializer.startTag(null, "body");
						// initialize runs once the body has loaded, after the map API scripts in
						// the head.
						xmlSerializer.attribute(null, "onload", "initialize()");
						xmlSerializer.startTag(null, "div");
						xmlSerializer.startTag(null, "div");
						// These ids must match the getElementById calls written into the script
						// for the map and the elevation chart.
						xmlSerializer.attribute(null, "id", "map_canvas");
						xmlSerializer
								.attribute(
										null,
										"style",
										"position:relative;width:1024px; height:600px; border: 1px solid black;");
						xmlSerializer.text("");
						xmlSerializer.endTag(null, "div");
						xmlSerializer.startTag(null, "div");
						xmlSerializer.attribute(null, "id", "elevation_chart");
						xmlSerializer.attribute(null, "style",
								"width:1024px; height:200px;");
						xmlSerializer.text("");
						xmlSerializer.endTag(null, "div");
						xmlSerializer.endTag(null, "div");
						xmlSerializer.endTag(null, "body");
						xmlSerializer.endTag(null, "html");
						// The document is ended and flushed before the stream is closed, so
						// buffered output reaches the file.
						xmlSerializer.endDocument();
						xmlSerializer.flush();
						fos.close();
					} catch (Exception e1) {
						e1.printStackTrace();
						// Something wrong in writing data, so delete the file
						file.delete();
						saveSuccess = false;
					}
				}
				// Runs whether or not the save succeeded, so the non-cancelable dialog is always
				// removed.
				mProgressDialog.dismiss();
			}
		};
		// The page is built on this new thread so the calling thread is not blocked while the file
		// is written.
		Thread thread = new Thread(r);
		thread.start();
	}

}
