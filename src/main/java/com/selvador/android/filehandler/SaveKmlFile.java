/*
 * Exports a recorded workout from the database to a KML file on external storage, with a
 * horizontal progress dialog tracking the trackpoints written. The constructor calls startSaving
 * at once. startSaving sizes and shows the dialog, then starts a worker thread that creates the
 * file, reads the unit preferences and streams the document through the shared serializer field.
 * The document holds a folder with optional weather text, a coloured track line, a start marker,
 * one marker per lap row except the last, and an end marker. SaveLapInfo writes each lap marker
 * and relies on the serializer and unit fields that the worker sets first.
 */
package com.selvador.android.filehandler;

import android.app.Activity;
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
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * This class takes care of saving all the workout information
 * to a KML file
 */

public class SaveKmlFile extends Activity{

	/**
	 * Lap length handed to LapInformation's distance and pace formatters: 1000 under the metric
	 * preference, 1609 for miles. The worker sets it before any lap is written.
	 */
	private int autoLapDistance;
	/**
	 * Localized unit label, the km or mile string, passed along with autoLapDistance.
	 */
	private String measurementUnit;
	
	/**
	 * Starts true and is cleared only by the worker thread, when file creation, opening or writing
	 * fails.
	 */
	private boolean saveSuccess = true;
	/**
	 * Created on the worker thread for each save. SaveLapInfo writes to whichever serializer is
	 * current, so it may only run after the worker has set this serializer's output and opened the
	 * Folder element.
	 */
	private XmlSerializer serializer;
	/**
	 * Bound to the looper of the thread that constructs this object. The worker posts progress
	 * updates through it so that they run on that thread.
	 */
	Handler handler = new Handler();
	private Context mContext;
	ProgressDialog mProgressDialog;
	
	/**
	 * Saving begins inside the constructor, so the progress dialog and the database tables must be
	 * ready before this object is created.
	 */
	public SaveKmlFile(Context context, String filename, String trackpointTableName, String lapTableName, int color, 
			WeatherCondition wc, ProgressDialog progressDialog) {
		
		this.mContext = context;
		this.mProgressDialog = progressDialog;
		
		startSaving(trackpointTableName, lapTableName, filename, wc, color);

	}

	/**
	 * Appends one Placemark for a lap: a CDATA HTML table of location, times, distances and pace,
	 * a pushpin icon, and a point at the lap's position.
	 */
	private void SaveLapInfo(String lapName, LapInformation lapInfo){
		
		try {
			serializer.startTag(null, "Placemark");
			serializer.startTag (null, "name");
			serializer.text(lapName);
			serializer.endTag(null, "name");
			serializer.startTag(null, "description");

			int hr = lapInfo.getAverageHeartRate();
			
			// The heart-rate row is added only when the average is above zero. For example, hr = 0
			// gives the six-row table, while hr = 142 adds a seventh row showing 142.
			if (hr <= 0){
				
				// CDATA keeps the serializer from escaping the table markup, so KML viewers can
				// render it as HTML.
				serializer.cdsect("<table border=\"0\" width=\"250\">" +
						"<tr><td>"+mContext.getString(R.string.location)+"</td><td>:</td><td>"+lapInfo.getAddress()+"</td></tr>" +
						"<tr><td>"+mContext.getString(R.string.elapse_time)+"</td><td>:</td><td>"+lapInfo.getTotalTimeString()+"</td></tr>" +
						"<tr><td>"+mContext.getString(R.string.total_distance)+"</td><td>:</td><td>" +
						lapInfo.getTotalDistanceString(autoLapDistance, measurementUnit)+ "</td></tr>" +
						"<tr><td>"+mContext.getString(R.string.lap_time)+"</td><td>:</td><td>"+lapInfo.getLapTimeString()+"</td></tr>" +
						"<tr><td>"+mContext.getString(R.string.lap_distance)+"</td><td>:</td><td>" +
						 lapInfo.getLapDistanceString(autoLapDistance, measurementUnit)+ "</td></tr>"+
						"<tr><td>"+mContext.getString(R.string.lap_pace)+"</td><td>:</td><td>" +
						 lapInfo.getLapPaceString(autoLapDistance, measurementUnit)+ "</td></tr></table>");
			}else{
				
				serializer.cdsect("<table border=\"0\" width=\"250\">" +
						"<tr><td>"+mContext.getString(R.string.location)+"</td><td>:</td><td>"+lapInfo.getAddress()+"</td></tr>" +
						"<tr><td>"+mContext.getString(R.string.elapse_time)+"</td><td>:</td><td>"+lapInfo.getTotalTimeString()+"</td></tr>" +
						"<tr><td>"+mContext.getString(R.string.total_distance)+"</td><td>:</td><td>" +
						lapInfo.getTotalDistanceString(autoLapDistance, measurementUnit)+ "</td></tr>"+
						"<tr><td>"+mContext.getString(R.string.lap_time)+"</td><td>:</td><td>"+lapInfo.getLapTimeString()+"</td></tr>"+
						"<tr><td>"+mContext.getString(R.string.lap_distance)+"</td><td>:</td><td>" +
						 lapInfo.getLapDistanceString(autoLapDistance, measurementUnit)+ "</td></tr>"+
						"<tr><td>"+mContext.getString(R.string.lap_pace)+"</td><td>:</td><td>" +
						 lapInfo.getLapPaceString(autoLapDistance, measurementUnit)+ "</td></tr>"+
						 
						 "<tr><td>"+mContext.getString(R.string.heart_rate_bpm)+"</td><td>:</td><td>"+ String.valueOf(hr) +"</td></tr></table>");
			}
			
			serializer.endTag(null, "description");
			
			serializer.startTag(null, "Style");
			serializer.startTag(null, "IconStyle");
			serializer.startTag(null, "Icon");
			serializer.startTag(null, "href");
			serializer.text( "http://maps.google.com/mapfiles/ms/micons/ylw-pushpin.png");
			serializer.endTag(null, "href");
			serializer.endTag(null, "Icon");
			// Anchors the icon 10 pixels across and 0 as a fraction of its height.
			serializer.startTag(null, "hotSpot");
			serializer.attribute(null, "x", "10");
			serializer.attribute(null, "y", "0");
			serializer.attribute(null, "xunits", "pixels");
			serializer.attribute(null, "yunits", "fraction");
			serializer.endTag(null, "hotSpot");
			serializer.endTag(null, "IconStyle");
			serializer.endTag(null, "Style");
			
			serializer.startTag(null, "Point");
			serializer.startTag(null, "coordinates");
			// KML coordinates go in longitude,latitude,altitude order.
			serializer.text(Double.toString(lapInfo.getLongitude())+","+
					Double.toString(lapInfo.getLatitude())+ "," +
					Double.toString(lapInfo.getAltitude()));
			serializer.endTag(null, "coordinates");
			
			serializer.endTag(null, "Point");
			serializer.endTag(null, "Placemark");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saving is asynchronous, so this can return true while the worker is still running. The value
	 * is final only once the worker finishes or records a failure.
	 */
	public boolean saved(){
		return saveSuccess;
	}
	
	public void startSaving(final String trackpointTableName, final String lapTableName, final String filename, final WeatherCondition wc, final int color){

		// This cursor only sizes the progress bar with the trackpoint count and is closed right
		// after. The worker opens its own cursor.
		Cursor trackpointCursor = WorkoutDetails.dbHandler.fetchAllPoints(trackpointTableName);
		mProgressDialog.setTitle(R.string.saving_kml_file);
		mProgressDialog.setMax(trackpointCursor.getCount());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the user cannot dismiss the dialog while the worker writes. The
		// worker dismisses it when done.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		trackpointCursor.close();

		Runnable runnable = new Runnable() {

			public void run() {
				// Spaces, commas and colons become underscores, e.g. "Run 1, 10:30" becomes
				// "Run_1__10_30.kml" in the external storage root.
				File kmlFile = new File(Environment.getExternalStorageDirectory() + File.separator +
						filename.replace(" ", "_").replace(",", "_").replace(":", "_") + ".kml");
				try {
					// If the file already exists, createNewFile returns false without throwing,
					// and the stream opened below overwrites it.
					kmlFile.createNewFile();
				} catch (IOException e) {
					
					// Fallback name: the app_path string, a separator, and the current time as a
					// GMT string, cleaned the same way as the first name.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					String backupFileName = mContext.getString(R.string.app_path) + File.separator +
							calendar.getTime().toGMTString();							
					
					kmlFile = new File(Environment.getExternalStorageDirectory() + File.separator +
							backupFileName.replace(" ", "_").replace(",", "_").replace(":", "_") + ".kml");
					try {
						kmlFile.createNewFile();
					} catch (IOException e2) {
						e2.printStackTrace();
						// Both names failed, so the save is marked failed. The exists check below
						// decides whether writing is still attempted.
						saveSuccess = false;	
					}
				}

				// Writing happens only if one of the two attempts left a file on disk.
				if (kmlFile.exists()){

					FileOutputStream fos = null;
					try
					{
						fos = new FileOutputStream(kmlFile);
					} catch (FileNotFoundException e) {
						saveSuccess = false;
					}

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
					// A missing preference counts as "1", so metric units are the default.
					boolean useMetricUnit = pref.getString("unit_preference", "1").equals("1");
					autoLapDistance = 1000;

					if (useMetricUnit) {
						// Kilometer
						autoLapDistance = 1000;
						measurementUnit = mContext.getString(R.string.km);
					} else{
						// Mile
						autoLapDistance = 1609;
						measurementUnit = mContext.getString(R.string.mile);
					}
										
					// A fresh serializer for each save. It is the shared field SaveLapInfo writes
					// to, so it must be assigned before any lap is written.
					serializer = Xml.newSerializer();
					try {
						serializer.setOutput(fos, "UTF-8");
						serializer.startDocument(null, null);
						serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
						serializer.startTag(null, "kml");
						serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.1");
						serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
						serializer.attribute(null, "xsi:schemaLocation", "http://earth.google.com/kml/2.1 http://earth.google.com/kml2.1.xsd");
						serializer.startTag(null, "Folder");
						serializer.startTag(null, "name");
						serializer.text(kmlFile.getName());
						serializer.endTag(null, "name");
						serializer.startTag(null, "description");

						// Weather text is optional. With a null condition the description element
						// is written empty.
						if (wc != null){

							// Temperature unit follows its own preference and is Celsius when
							// unset or "1".
							boolean isCelsius = pref.getString("temperature_preference", "1").equals("1");
							String temperature;

							if (isCelsius){
								temperature = wc.getTempCelsius() + mContext.getString(R.string.celsius_degree);
							} else{
								temperature = wc.getTempFahrenheit() + mContext.getString(R.string.fahrenheit_degree);
							}
							serializer.text(temperature + " " + wc.getHumidity() + " " + wc.getCondition());
						}

						serializer.endTag(null, "description");

						// The track is a single placemark whose line uses the colour passed to the
						// constructor, width 3.0, with extrude and tessellate turned on.
						serializer.startTag(null, "Placemark");
						serializer.startTag (null, "name");
						serializer.text("Track");
						serializer.endTag(null, "name");

						serializer.startTag(null, "Style");
						serializer.startTag(null, "LineStyle");
						serializer.startTag(null, "color");

						//Convert from hex (ARGB) --> (ABGR)
						serializer.text(Integer.toHexString((color & 0xff) << 16 | (color & 0xff0000) >> 16 | (color & 0xff00ff00)));

						serializer.endTag(null, "color");
						serializer.startTag(null, "width");
						serializer.text("3.0");
						serializer.endTag(null, "width");
						serializer.endTag(null, "LineStyle");
						serializer.endTag(null, "Style");

						serializer.startTag(null, "LineString");
						serializer.startTag(null, "extrude");
						serializer.text("1");
						serializer.endTag(null, "extrude");
						serializer.startTag(null, "tessellate");
						serializer.text("1");
						serializer.endTag(null, "tessellate");
						serializer.startTag(null, "coordinates");

						// A second cursor over the same trackpoints. Each row's columns 2, 1 and 3
						// are written as longitude, latitude and altitude, one point per line.
						Cursor pointCursor = WorkoutDetails.dbHandler.fetchAllPoints(trackpointTableName);
						int count = 0;
						// Reads from the cursor's current row to the end. The loop stops at
						// isAfterLast, so an empty result writes no coordinates.
						while (!pointCursor.isAfterLast()){
							serializer.text(Double.toString(pointCursor.getDouble(2)) + "," +
									Double.toString(pointCursor.getDouble(1)) + "," +
									Double.toString(pointCursor.getDouble(3)) + " " + "\r\n");

							// Copied to a final local so the posted Runnable sees this pass's
							// value. For n points, progress runs from 0 to n-1.
							final int progress = count;

							handler.post(new Runnable() {

								public void run() {
									mProgressDialog.setProgress(progress);
								}
							});

							pointCursor.moveToNext();
							count++;
						}

						serializer.endTag(null, "coordinates");
						serializer.endTag(null, "LineString");					
						serializer.endTag(null, "Placemark");

						serializer.startTag(null, "Placemark");
						serializer.startTag(null, "name");
						serializer.text(mContext.getString(R.string.start));
						serializer.endTag(null, "name");
						serializer.startTag(null, "description");
						Calendar startTime = Calendar.getInstance();

						// The start marker rewinds this cursor to its first row and reads column 4
						// as the start time in milliseconds.
						pointCursor.moveToFirst();
						startTime.setTimeInMillis(pointCursor.getLong(4));

						serializer.text(startTime.getTime().toLocaleString());
						serializer.endTag(null, "description");
						// The start icon is anchored at half its width and 0 of its height, both
						// as fractions.
						serializer.startTag(null, "Style");
						serializer.startTag(null, "IconStyle");
						serializer.startTag(null, "Icon");
						serializer.startTag(null, "href");
						serializer.text( "http://maps.google.com/mapfiles/kml/paddle/go.png");
						serializer.endTag(null, "href");
						serializer.endTag(null, "Icon");
						serializer.startTag(null, "hotSpot");
						serializer.attribute(null, "x", "0.5");
						serializer.attribute(null, "y", "0");
						serializer.attribute(null, "xunits", "fraction");
						serializer.attribute(null, "yunits", "fraction");
						serializer.endTag(null, "hotSpot");
						serializer.endTag(null, "IconStyle");
						serializer.endTag(null, "Style");

						serializer.startTag(null, "Point");
						serializer.startTag(null, "coordinates");
						serializer.text(Double.toString(pointCursor.getDouble(2)) + ","
								+ Double.toString(pointCursor.getDouble(1)) + ","
								+ Double.toString(pointCursor.getDouble(3)));
						// Closed only after the start point's coordinates have been read from it.
						pointCursor.close();

						serializer.endTag(null, "coordinates");
						serializer.endTag(null, "Point");
						serializer.endTag(null, "Placemark");

						
						Looper.prepare();
						
						Cursor lapCursor = WorkoutDetails.dbHandler.fetchAllInfos(lapTableName);
						LapInformation lapInfo = new LapInformation(lapCursor.getString(1), lapCursor.getDouble(2), lapCursor.getDouble(3), 
								lapCursor.getLong(4), lapCursor.getLong(5), lapCursor.getFloat(6), lapCursor.getFloat(7));
						
						// Each row except the last becomes a "Lap N" placemark, numbered by cursor
						// position plus one. The last row is left for the End placemark. With
						// three rows the output is Lap 1, Lap 2, then End.
						while (!lapCursor.isLast()){
							
							lapInfo = new LapInformation(lapCursor.getString(1), lapCursor.getDouble(2), lapCursor.getDouble(3), 
									lapCursor.getLong(4), lapCursor.getLong(5), lapCursor.getFloat(6), lapCursor.getFloat(7));

							SaveLapInfo(mContext.getString(R.string.lap) +  " " + (lapCursor.getPosition() + 1), lapInfo);
							lapCursor.moveToNext();
							
						}

						// The end placemark describes the last row
						lapInfo = new LapInformation(lapCursor.getString(1), lapCursor.getDouble(2), lapCursor.getDouble(3), 
								lapCursor.getLong(4), lapCursor.getLong(5), lapCursor.getFloat(6), lapCursor.getFloat(7));
						
						serializer.startTag(null, "Placemark");

						serializer.startTag(null, "name");
						serializer.text(mContext.getString(R.string.end));
						serializer.endTag(null, "name");

						serializer.startTag(null, "description");


						// The end table has the same six rows as a lap table and never includes
						// heart rate.
						serializer.cdsect("<table border=\"0\" width=\"250\">" +
								"<tr><td>"+mContext.getString(R.string.location)+"</td><td>:</td><td>"+lapInfo.getAddress()+"</td></tr>" +
								"<tr><td>"+mContext.getString(R.string.elapse_time)+"</td><td>:</td><td>"+lapInfo.getTotalTimeString()+"</td></tr>" +
								"<tr><td>"+mContext.getString(R.string.total_distance)+"</td><td>:</td><td>" +
								lapInfo.getTotalDistanceString(autoLapDistance, measurementUnit)+ "</td></tr>" +
								"<tr><td>"+mContext.getString(R.string.lap_time)+"</td><td>:</td><td>"+lapInfo.getLapTimeString()+"</td></tr>" +
								"<tr><td>"+mContext.getString(R.string.lap_distance)+"</td><td>:</td><td>" +
								 lapInfo.getLapDistanceString(autoLapDistance, measurementUnit)+ "</td></tr>"+
								"<tr><td>"+mContext.getString(R.string.lap_pace)+"</td><td>:</td><td>" +
								 lapInfo.getLapPaceString(autoLapDistance, measurementUnit)+ "</td></tr></table>");

						serializer.endTag(null, "description");

						serializer.startTag(null, "Style");

						serializer.startTag(null, "IconStyle");
						serializer.startTag(null, "Icon");
						serializer.startTag(null, "href");
						serializer.text("http://maps.google.com/mapfiles/kml/paddle/stop.png");
						serializer.endTag(null, "href");
						serializer.endTag(null, "Icon");
						serializer.startTag(null, "hotSpot");
						serializer.attribute(null, "x", "0.5");
						serializer.attribute(null, "y", "0");
						serializer.attribute(null, "xunits", "fraction");
						serializer.attribute(null, "yunits", "fraction");
						serializer.endTag(null, "hotSpot");
						serializer.endTag(null, "IconStyle");

						serializer.endTag(null, "Style");

						serializer.startTag(null, "Point");
						serializer.startTag(null, "coordinates");

						// The end point writes lap columns 3 and 2 as its first two coordinates,
						// with altitude fixed at 0.0.
						serializer.text(Double.toString(lapCursor.getDouble(3)) + ","
								+ Double.toString(lapCursor.getDouble(2)) + ","
								+ "0.0");
						
						serializer.endTag(null, "coordinates");
						serializer.endTag(null, "Point");
						serializer.endTag(null, "Placemark");
						lapCursor.close();

						serializer.endTag (null, "Folder");
						serializer.endTag (null, "kml");

						// Ending the document completes the file. flush pushes buffered output out
						// before the stream is closed.
						serializer.endDocument();

						serializer.flush();
						fos.close();                    

					} catch (Exception e) {
						// Any failure while writing deletes the partial file and marks the save
						// failed.
						kmlFile.delete();
						e.printStackTrace();
						saveSuccess = false;
					}
				}
				// Dismissed whether or not the save succeeded, closing the dialog that was shown
				// before the thread started.
				mProgressDialog.dismiss();
			}       	
		};
		// The constructor returns as soon as this thread starts. The result is read later through
		// saved.
		new Thread(runnable).start();
	}
}
