/*
 * Builds and sends requests to the RunKeeper API, authorised by a bearer token read from default
 * shared preferences. Both uploadWorkout overloads turn a recorded track into a JSON activity
 * whose path holds a start point, gps points and an end point, then POST it through
 * RunKeeperHttpPostAsyncTask. getStreetTeam sends its GET through RunKeeperHttpGetAsyncTask. Their
 * results reach asyncUploadWorkoutCompleted or asyncStreetTeamCompleted, which dismiss the shared
 * progress dialog and forward to the handler stored in _callback. getRecords and getUserProfile
 * instead block the calling thread.
 */
package com.selvador.android.runkeeper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selvador.android.googleweather.WeatherCondition;
import com.selvador.android.heartratedetection.HeartRateConstants;
import com.selvador.android.routetracker.GpxPoint;
import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutDetails;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunKeeperWorkout {
	private SharedPreferences prefs;
	private String activityLocation = null;
	Context mContext;
	/**
	 * Shared by both async paths: it is shown just before each request is started and dismissed in
	 * the matching completion handler.
	 */
	ProgressDialog progressDialog;
	/**
	 * Overwritten by every uploadWorkout and getStreetTeam call and read only when a result
	 * arrives. If two requests overlap, the earlier result goes to the later caller's handler.
	 */
	private Handler _callback = null; 

	/**
	 * Must run where a ProgressDialog can be built for this context, typically an Activity on the
	 * UI thread. The two Handler fields are created during construction too and bind to the
	 * current thread's Looper, so the completion handlers run on that thread.
	 */
	public RunKeeperWorkout(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mContext = context;
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setCancelable(false);
	}

	/**
	 * Reads every stored point of workoutID; as used below, column 1 is latitude, 2 longitude, 3
	 * altitude, 4 time in milliseconds and 5 distance. The return value stays false. The real
	 * outcome, the new activity's Location or null, reaches callback later. On a JSON or encoding
	 * error, the error is printed and nothing is sent.
	 */
	public boolean uploadWorkout(String workoutID, WeatherCondition currentWeather, int averageHeartRate, Handler callback) {
		boolean retValue = false;
		HttpPost httpost = new HttpPost("https://api.runkeeper.com/fitnessActivities");
		JSONObject holder = new JSONObject();
		_callback = callback;

		NumberFormat gpsNumberFormat = DecimalFormat.getInstance(Locale.US);
		// Coordinates keep up to 5 decimals, e.g. 45.1234567 becomes "45.12346". Altitude and
		// distance keep 2, e.g. 1234.567 becomes "1234.57". Both use a decimal point and no
		// grouping, whatever the device's locale.
		gpsNumberFormat.setMaximumFractionDigits(5);
		gpsNumberFormat.setGroupingUsed(false);
		NumberFormat altitudeNumberFormat = DecimalFormat.getInstance(Locale.US);
		altitudeNumberFormat.setMaximumFractionDigits(2);
		altitudeNumberFormat.setGroupingUsed(false);
		try {
			Cursor myCursor = WorkoutDetails.dbHandler.fetchAllPoints(workoutID);
			// The cursor is read without being moved first, so the current row is the start point.
			// Its time is the origin for every timestamp below.
			long startTime = myCursor.getLong(4);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startTime);

			// Formatted in the device's default time zone, with no zone offset in the text.
			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.CANADA);
			String startTimeString = formatter.format(calendar.getTime());			

			holder.put("type", WorkoutDetails.getActivityType());
			holder.put("equipment", "None");
			holder.put("start_time", startTimeString);
			// Only a rate strictly above MIN_HEART_RATE and at most MAX_HEART_RATE is sent;
			// otherwise the key is omitted.
			if (averageHeartRate > HeartRateConstants.MIN_HEART_RATE && averageHeartRate <= HeartRateConstants.MAX_HEART_RATE)
				holder.put("average_heart_rate", averageHeartRate);
			if (currentWeather != null) {
				// A preference of "1", or no stored value, selects Celsius, and any other value
				// selects Fahrenheit. Temperature, unit, humidity and condition are joined with
				// spaces.
				if (prefs.getString("temperature_preference", "1").equals("1")) {
					holder.put("notes", currentWeather.getTempCelsius() + mContext.getString(R.string.celsius_degree) + " " +  currentWeather.getHumidity() + " " + currentWeather.getCondition());
				} else {
					holder.put("notes", currentWeather.getTempFahrenheit() + mContext.getString(R.string.fahrenheit_degree) + " " +  currentWeather.getHumidity() + " " + currentWeather.getCondition());
				}
			}

			JSONArray jsonPntArray = new JSONArray(); 
			JSONObject jsonPntObj = new JSONObject();

			jsonPntObj.put("timestamp", "0");
			jsonPntObj.put("altitude", altitudeNumberFormat.format(myCursor.getDouble(3)));
			jsonPntObj.put("longitude", gpsNumberFormat.format(myCursor.getDouble(2)));
			jsonPntObj.put("latitude",  gpsNumberFormat.format(myCursor.getDouble(1)));
			jsonPntObj.put("type", "start");
			jsonPntArray.put(jsonPntObj);

			// Steps past the start row. The loop writes each middle row as "gps" and skips the
			// last row, which the "end" entry below writes, so 4 rows produce start, gps, gps,
			// end.
			myCursor.move(1);
			while (!myCursor.isAfterLast()) {
				if (!myCursor.isLast()) {
					jsonPntObj = new JSONObject(); 
					// Whole seconds since the start, truncated: a row 95,500 ms after the start
					// gives "95".
					jsonPntObj.put("timestamp", String.valueOf((int)((myCursor.getLong(4) - startTime) / 1000)));
					jsonPntObj.put("altitude", altitudeNumberFormat.format(myCursor.getDouble(3)));
					jsonPntObj.put("longitude", gpsNumberFormat.format(myCursor.getDouble(2)));
					jsonPntObj.put("latitude",  gpsNumberFormat.format(myCursor.getDouble(1)));
					jsonPntObj.put("type", "gps");
					jsonPntArray.put(jsonPntObj);
				}
				myCursor.move(1);
			}


			// With a single row, the cursor is already after the last row following move(1), so no
			// gps entries are written and that row is both start and end.
			myCursor.moveToLast();
			jsonPntObj = new JSONObject(); 
			jsonPntObj.put("timestamp", String.valueOf((int)((myCursor.getLong(4) - startTime) / 1000)));
			jsonPntObj.put("altitude", altitudeNumberFormat.format(myCursor.getDouble(3)));
			jsonPntObj.put("longitude", gpsNumberFormat.format(myCursor.getDouble(2)));
			jsonPntObj.put("latitude",  gpsNumberFormat.format(myCursor.getDouble(1)));
			jsonPntObj.put("type", "end");			
			jsonPntArray.put(jsonPntObj);
			holder.put("path", jsonPntArray);
			// Distance comes from the last row's column 5 with at most 2 decimals. The duration
			// equals the end point's timestamp.
			holder.put("total_distance",  altitudeNumberFormat.format(myCursor.getFloat(5)));
			holder.put("duration",  String.valueOf((int)((myCursor.getLong(4) - startTime) / 1000)));

			// The key is sent, as false, only when a FACEBOOK_USER_NAME is stored; otherwise it is
			// left out.
			if (prefs.getString("FACEBOOK_USER_NAME", null) != null)
				holder.put("post_to_facebook", false);
			// Closed after the last read and before the request starts, since the async task never
			// touches the cursor.
			myCursor.close();

			// This entity carries the activity media type and is encoded as UTF-8.
			StringEntity se = new StringEntity(holder.toString(), "application/vnd.com.runkeeper.NewFitnessActivity+json", "UTF-8");

			// Set HTTP parameters	        
			httpost.setEntity(se);
			// With no stored token, the header is just "Bearer ".
			httpost.setHeader("Authorization", "Bearer " + prefs.getString("RUNKEEPER_SAVED_TOKEN", "") );
			httpost.setHeader("Content-type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
			progressDialog.setMessage(mContext.getString(R.string.runkeeper_uploading));
			progressDialog.show();
			// The task reports to asyncUploadWorkoutCompleted rather than to the caller, so the
			// toast and dialog dismissal happen before callback is notified.
			RunKeeperHttpPostAsyncTask asyncTask = new RunKeeperHttpPostAsyncTask(asyncUploadWorkoutCompleted);
			asyncTask.execute(httpost);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

		return retValue;
	}

	/**
	 * Uploads an in-memory track. An empty list returns false before any request is made. Unlike
	 * the database overload, it sends no notes, total_distance or duration, and it computes the
	 * average heart rate from the points themselves. Failures are reported exactly as in the other
	 * overload.
	 */
	public boolean uploadWorkout(ArrayList<GpxPoint> trackPointArray, Handler callback) {
		int heartRateSum = 0;
		int heartRatePoints = 0;
		boolean retValue = false;
		HttpPost httpost = new HttpPost("https://api.runkeeper.com/fitnessActivities");
		JSONObject holder = new JSONObject();
		_callback = callback;

		NumberFormat gpsNumberFormat = DecimalFormat.getInstance(Locale.US);
		gpsNumberFormat.setMaximumFractionDigits(5);
		gpsNumberFormat.setGroupingUsed(false);
		NumberFormat altitudeNumberFormat = DecimalFormat.getInstance(Locale.US);
		altitudeNumberFormat.setMaximumFractionDigits(2);
		altitudeNumberFormat.setGroupingUsed(false);
		if (trackPointArray.size() <= 0)
			return retValue;
		try {
			long startTime = trackPointArray.get(0).getTime();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startTime);

			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.CANADA);
			String startTimeString = formatter.format(calendar.getTime());			

			holder.put("type", WorkoutDetails.getActivityType());
			holder.put("equipment", "None");
			holder.put("start_time", startTimeString);

			JSONArray jsonPntArray = new JSONArray(); 
			JSONObject jsonPntObj = new JSONObject();

			jsonPntObj.put("timestamp", "0");
			jsonPntObj.put("altitude", altitudeNumberFormat.format(trackPointArray.get(0).getAltitude()));
			jsonPntObj.put("longitude", gpsNumberFormat.format(trackPointArray.get(0).getLongitude()));
			jsonPntObj.put("latitude",  gpsNumberFormat.format(trackPointArray.get(0).getLatitude()));
			// Only points with a heart rate above MIN_HEART_RATE are counted, so readings at or
			// below it do not pull the average down.
			if (trackPointArray.get(0).getHeartRate() > HeartRateConstants.MIN_HEART_RATE) {
				++heartRatePoints;
				heartRateSum += trackPointArray.get(0).getHeartRate();
			}
			jsonPntObj.put("type", "start");
			jsonPntArray.put(jsonPntObj);

			// Covers indices 1 through size-2, the interior points, and the inner check holds for
			// each of them. A list of 4 visits i = 1 and 2; a list of 1 or 2 visits none.
			for (int i = 1; i < trackPointArray.size() - 1; i++){
				if (i != trackPointArray.size() - 1) {
					jsonPntObj = new JSONObject(); 
					jsonPntObj.put("timestamp", String.valueOf((int)((trackPointArray.get(i).getTime() - startTime) / 1000)));
					jsonPntObj.put("altitude", altitudeNumberFormat.format(trackPointArray.get(i).getAltitude()));
					jsonPntObj.put("longitude", gpsNumberFormat.format(trackPointArray.get(i).getLongitude()));
					jsonPntObj.put("latitude",  gpsNumberFormat.format(trackPointArray.get(i).getLatitude()));
					if (trackPointArray.get(i).getHeartRate() > HeartRateConstants.MIN_HEART_RATE) {
						++heartRatePoints;
						heartRateSum += trackPointArray.get(i).getHeartRate();
					}
					jsonPntObj.put("type", "gps");
					jsonPntArray.put(jsonPntObj);
				}
			}


			jsonPntObj = new JSONObject(); 
			// With a single point, this is index 0 again, so its heart rate is counted twice. Both
			// the sum and the count double, which leaves the average unchanged.
			jsonPntObj.put("timestamp", String.valueOf((int)((trackPointArray.get(trackPointArray.size() - 1).getTime() - startTime) / 1000)));
			jsonPntObj.put("altitude", altitudeNumberFormat.format(trackPointArray.get(trackPointArray.size() - 1).getAltitude()));
			jsonPntObj.put("longitude", gpsNumberFormat.format(trackPointArray.get(trackPointArray.size() - 1).getLongitude()));
			jsonPntObj.put("latitude",  gpsNumberFormat.format(trackPointArray.get(trackPointArray.size() - 1).getLatitude()));
			jsonPntObj.put("type", "end");			
			jsonPntArray.put(jsonPntObj);
			if (trackPointArray.get(trackPointArray.size() - 1).getHeartRate() > HeartRateConstants.MIN_HEART_RATE) {
				++heartRatePoints;
				heartRateSum += trackPointArray.get(trackPointArray.size() - 1).getHeartRate();
			}	
			holder.put("path", jsonPntArray);

			if (heartRatePoints > 0) {
				// Integer division truncates: rates 150 and 151 give 301 / 2 = 150.
				int averageHeartRate = heartRateSum / heartRatePoints;
				if (averageHeartRate > HeartRateConstants.MIN_HEART_RATE && averageHeartRate <= HeartRateConstants.MAX_HEART_RATE)
					holder.put("average_heart_rate", averageHeartRate);
			}
			if (prefs.getString("FACEBOOK_USER_NAME", null) != null)
				holder.put("post_to_facebook", false);
			// Unlike the other overload, the entity uses StringEntity's default charset and
			// carries no content type; the Content-type header below supplies the media type.
			StringEntity se = new StringEntity(holder.toString());

			// Set HTTP parameters	        
			httpost.setEntity(se);
			httpost.setHeader("Authorization", "Bearer " + prefs.getString("RUNKEEPER_SAVED_TOKEN", "") );
			httpost.setHeader("Content-type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
			progressDialog.setMessage(mContext.getString(R.string.runkeeper_uploading));
			progressDialog.show();
			RunKeeperHttpPostAsyncTask asyncTask = new RunKeeperHttpPostAsyncTask(asyncUploadWorkoutCompleted);
			asyncTask.execute(httpost);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

		return retValue;
	}

	/**
	 * Fetches the team feed asynchronously. callback receives the response body as Message.obj for
	 * a 200 or 201, and null otherwise.
	 */
	public void getStreetTeam(Handler callback) {
		_callback = callback;
		HttpGet httpGet = new HttpGet("https://api.runkeeper.com/team");

		httpGet.setHeader("Authorization", "Bearer " + prefs.getString("RUNKEEPER_SAVED_TOKEN", "") );
		httpGet.setHeader("Content-type", "application/vnd.com.runkeeper.TeamFeed+json");
		progressDialog.setMessage(mContext.getString(R.string.loading));
		progressDialog.show();
		RunKeeperHttpGetAsyncTask asyncTask = new RunKeeperHttpGetAsyncTask(asyncStreetTeamCompleted);
		asyncTask.execute(httpGet);
	}

	/**
	 * Runs the request on the calling thread, so it must be called off the main thread. The
	 * response body is only logged and nothing is returned.
	 */
	public void getRecords() {
		HttpClient httpclient = new DefaultHttpClient();
		String retSrc = null;
		HttpGet httpGet = new HttpGet("https://api.runkeeper.com/records");

		HttpResponse response;
		try {
			httpGet.setHeader("Authorization", "Bearer " + prefs.getString("RUNKEEPER_SAVED_TOKEN", "") );
			httpGet.setHeader("Content-type", "application/vnd.com.runkeeper.Records+json");
			response = httpclient.execute(httpGet);

			retSrc = EntityUtils.toString(response.getEntity());
			Log.d("Records", retSrc);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Blocks the calling thread. It returns null on a network or JSON-parse error. The body is
	 * parsed whatever the status, so an error body that is a JSON object without a name yields a
	 * profile whose fields are all null.
	 */
	public RunKeeperProfile getUserProfile() {
		RunKeeperProfile runKeeperProfile = null;
		HttpClient httpclient = new DefaultHttpClient();
		String retSrc = null;
		HttpGet httpGet = new HttpGet("https://api.runkeeper.com/profile");

		HttpResponse response;
		try {
			httpGet.setHeader("Authorization", "Bearer " + prefs.getString("RUNKEEPER_SAVED_TOKEN", "") );
			httpGet.setHeader("Content-type", "application/vnd.com.runkeeper.Profile+json");
			response = httpclient.execute(httpGet);

			retSrc = EntityUtils.toString(response.getEntity());
			runKeeperProfile = new RunKeeperProfile(new JSONObject(retSrc));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return runKeeperProfile;
	}

	/**
	 * Receives the upload result on the thread that created this object. A null Location shows the
	 * failure toast, and any value shows the success toast. The value is kept in activityLocation
	 * before being forwarded.
	 */
	public Handler asyncUploadWorkoutCompleted = new Handler() {
		public void handleMessage(Message msg) {

			activityLocation = (String) msg.obj;
			if (msg.obj == null) {
				Toast.makeText(mContext, mContext.getString(R.string.runkeeper_upload_fail), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.runkeeper_upload_success), Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
			if (_callback != null) {
				Message response = new Message();
				response.obj = activityLocation;
				_callback.sendMessage(response);
			}
		}
	};

	/**
	 * Passes the team feed body, or null, through unchanged after closing the dialog.
	 */
	public Handler asyncStreetTeamCompleted = new Handler() {
		public void handleMessage(Message msg) {

			progressDialog.dismiss();
			if (_callback != null) {
				Message response = new Message();
				response.obj = msg.obj;
				_callback.sendMessage(response);
			}
		}
	};
}
