/*
 * Exports the track points of one workout table into a GPX 1.1 file on external storage, adding a
 * Garmin heart rate extension to each point whose reading is in range. The constructor keeps the
 * context and a caller-supplied progress dialog, then starts saving at once. startSaving counts
 * the points on the calling thread to size the dialog, then a background thread creates the file,
 * streams every point through an XML serializer and posts progress back through a Handler.
 * Failures clear saveSuccess, which saved() reports, and the thread dismisses the dialog when it
 * ends.
 */
package com.selvador.android.filehandler;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.util.Xml;

import com.selvador.android.routetracker.R;
import com.selvador.android.heartratedetection.HeartRateConstants;
import com.selvador.android.routetracker.WorkoutDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class SaveGpxFile {

	/**
	 * Saves a workout to a .gpx file
	 */

	private boolean saveSuccess = true;

	/**
	 * Returns true until the writer thread records a failure, so the result is only final once
	 * that thread has finished.
	 */
	public boolean saved() {
		return saveSuccess;
	}

	/**
	 * Formats epoch milliseconds as a UTC timestamp with second precision, for example 0 gives
	 * "1970-01-01T00:00:00Z".
	 */
	private String getGpxTime(long milliseconds) {

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(milliseconds);

		// Locale.US keeps the digits ASCII whatever the device locale.
		NumberFormat formatter = DecimalFormat.getInstance(Locale.US);
		formatter.setMinimumIntegerDigits(2);

		// Calendar months count from 0, hence the +1. The two-digit minimum pads 7 to "07".
		String gpxTime = Integer.toString(cal.get(Calendar.YEAR))
				+ "-" + formatter.format((cal.get(Calendar.MONTH) + 1)) + "-"
				+ formatter.format(cal.get(Calendar.DAY_OF_MONTH)) + "T"
				+ formatter.format(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ formatter.format(cal.get(Calendar.MINUTE)) + ":"
				+ formatter.format(cal.get(Calendar.SECOND)) + "Z";

		return gpxTime;

	}

	/**
	 * A no-argument Handler binds to the Looper of the thread building this object, so progress
	 * updates posted from the worker run there.
	 */
	Handler handler = new Handler();
	Context mContext;
	ProgressDialog mProgressDialog;

	public SaveGpxFile(Context context, final String filename,
			final String trackPointTable, final String info, ProgressDialog progressDialog) {

		mContext = context;
		mProgressDialog = progressDialog;
		startSaving(trackPointTable, info, filename);

	}

	public void startSaving(final String trackPointTable, final String info,
			final String filename) {

		// This cursor is read only for its row count, which becomes the dialog maximum, and is
		// closed before the worker opens its own.
		Cursor trackPoints = WorkoutDetails.dbHandler
				.fetchAllPoints(trackPointTable);

		mProgressDialog.setTitle(R.string.saving_gpx_file);
		mProgressDialog.setMax(trackPoints.getCount());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be cancelled; only the worker's dismiss at the end closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		trackPoints.close();

		final Runnable runnable = new Runnable() {

			@Override
			public void run() {

				int i = 0;
				// Spaces, commas and colons become underscores, so "Run 5, 10:30" is saved as
				// "Run_5__10_30.gpx" in the storage root.
				File gpxFile = new File(
						Environment.getExternalStorageDirectory()
								+ File.separator
								+ filename.replace(" ", "_").replace(",", "_")
										.replace(":", "_") + ".gpx");
				try {
					gpxFile.createNewFile();
				} catch (IOException e2) {
					// Fall back to a timestamped file name in the app folder
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					// The fallback name is the app path plus the current time as a GMT string,
					// cleaned the same way, so its separators are underscores too.
					String newfilename = mContext
							.getString(R.string.app_path)
							+ File.separator
							+ cal.getTime().toGMTString();
					gpxFile = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ newfilename.replace(" ", "_").replace(",", "_")
									.replace(":", "_") + ".gpx");
					try {
						gpxFile.createNewFile();
					} catch (IOException e3) {
						e3.printStackTrace();
						saveSuccess = false;
					}
				}

				// If neither attempt created the file, nothing is written, but the dialog is still
				// dismissed below.
				if (gpxFile.exists()) {

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(gpxFile);
					} catch (FileNotFoundException e) {
						saveSuccess = false;
					}

					XmlSerializer serializer = Xml.newSerializer();
					try {
						serializer.setOutput(fos, "UTF-8");
						serializer.startDocument(null, false);
						serializer
								.setFeature(
										"http://xmlpull.org/v1/doc/features.html#indent-output",
										true);
						// The xmlns:tpx declaration on the root is what lets the tpx:hr elements
						// further down resolve.
						serializer.startTag(null, "gpx");
						serializer.attribute(null, "xmlns",
								"http://www.topografix.com/GPX/1/1");
						serializer
								.attribute(
										null,
										"xmlns:tpx",
										"http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
						serializer.attribute(null, "creator", "Route Tracker");
						serializer.attribute(null, "version", "1.1");
						serializer.attribute(
								null,
								"xmlns:xsi",
								"http://www.w3.org/2001/XMLSchema-instance");
						serializer
								.attribute(
										null,
										"xsi:schemaLocation",
										"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
						serializer.startTag(null, "metadata");

						serializer.startTag(null, "text");
						serializer.text("Route Tracker");
						serializer.endTag(null, "text");

						serializer.startTag(null, "time");
						serializer.text(getGpxTime(System.currentTimeMillis()));
						serializer.endTag(null, "time");

						serializer.endTag(null, "metadata");
						serializer.startTag(null, "trk");

						serializer.startTag(null, "name");
						serializer.text(filename);
						serializer.endTag(null, "name");

						serializer.startTag(null, "trkseg");

						int heart_rate;

						// Column use below: 1 latitude, 2 longitude, 3 elevation, 4 time in
						// milliseconds, 6 heart rate.
						Cursor trackPoints = WorkoutDetails.dbHandler
								.fetchAllPoints(trackPointTable);

						while (!trackPoints.isAfterLast()) {

							serializer.startTag(null, "trkpt");

							serializer.attribute(null, "lon",
									Double.toString(trackPoints.getDouble(2)));
							serializer.attribute(null, "lat",
									Double.toString(trackPoints.getDouble(1)));
							serializer.startTag(null, "ele");
							serializer.text(Double.toString(trackPoints
									.getDouble(3)));
							serializer.endTag(null, "ele");
							serializer.startTag(null, "time");
							serializer.text(getGpxTime(trackPoints.getLong(4)));
							serializer.endTag(null, "time");

							heart_rate = trackPoints.getInt(6);

							// Only plausible heart rate values are written
							if (heart_rate >= HeartRateConstants.MIN_HEART_RATE && heart_rate <= HeartRateConstants.MAX_HEART_RATE) {

								serializer.startTag(null, "extensions");
								serializer.startTag(null,
										"tpx:TrackPointExtension");
								serializer.startTag(null, "tpx:hr");
								serializer.text(Integer.toString(heart_rate));
								serializer.endTag(null, "tpx:hr");
								serializer
										.endTag(null, "tpx:TrackPointExtension");
								serializer.endTag(null, "extensions");

							}

							serializer.endTag(null, "trkpt");

							// The loop counter is copied into a final local because the posted
							// Runnable runs later on the Handler thread, and i keeps changing. The
							// last value posted is the point count minus one.
							final int value = i;
							handler.post(new Runnable() {

								@Override
								public void run() {
									mProgressDialog.setProgress(value);
								}

							});

							trackPoints.moveToNext();
							i++;

						}

						serializer.endTag(null, "trkseg");
						serializer.endTag(null, "trk");
						serializer.endTag(null, "gpx");
						serializer.endDocument();
						serializer.flush();
						fos.close();

						trackPoints.close();
					} catch (Exception e) {
						e.printStackTrace();
						gpxFile.delete();
						saveSuccess = false;
					}

				}

				mProgressDialog.dismiss();

			}

		};

		new Thread(runnable).start();

	}

}
