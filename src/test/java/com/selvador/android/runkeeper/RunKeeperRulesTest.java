/*
 * Exercises the RunKeeper upload, the HTTP tasks and profile and team parsing against an
 * in-process RunKeeperServer and WeatherServer. Before each test the server is started, a token it
 * issued is stored as the saved RunKeeper token, and WorkoutDetails.init runs. tearDown stops both
 * servers whether or not a test started the weather one. Uploads finish off the test thread, so
 * tests wait for the success or failure toast before reading what the server received.
 */
package com.selvador.android.runkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selvador.android.googleweather.WeatherCondition;
import com.selvador.android.routetracker.GpxPoint;
import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutDetails;
import com.selvador.android.stubs.server.RunKeeperServer;
import com.selvador.android.stubs.server.WeatherServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The rules RunKeeper uploads, team and profile rest on, against the RunKeeper stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RunKeeperRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private RunKeeperServer server;

	@Before
	public void setUp() throws Exception {
		// Clearing prefs first drops leftover settings. The token must be one this server issued,
		// since the refused-upload test shows an unknown token is rejected.
		server = RunKeeperServer.start();
		prefs.edit().clear().putString("RUNKEEPER_SAVED_TOKEN", server.signIn()).commit();
		WorkoutDetails.init(app);
	}

	@After
	public void tearDown() {
		RunKeeperServer.stop();
		WeatherServer.stop();
	}

	@Test
	public void anUploadFromPointsAndTheRecordsReachTheService() throws Exception {
		// The fourth GpxPoint argument is a time in ms and the fifth a heart rate, as the
		// timestamp and average assertions below show.
		new RunKeeperWorkout(app).uploadWorkout(new ArrayList<GpxPoint>(Arrays.asList(new GpxPoint(51.5, -0.1, 10, 0, 150),
				new GpxPoint(51.501, -0.1, 11, 30000, 20), new GpxPoint(51.502, -0.1, 12, 60000, 151))), null);
		// Once the success toast shows, the server already holds the upload, so reading activities
		// after this is ordered.
		waitForToast(R.string.runkeeper_upload_success);
		JSONObject upload = new JSONObject(server.getActivities().get(0));
		JSONArray path = upload.getJSONArray("path");
		assertEquals("start gps end", path.getJSONObject(0).getString("type") + " " + path.getJSONObject(1).getString("type")
				+ " " + path.getJSONObject(2).getString("type"));
		// The middle point's 30000 ms time is sent as 30 seconds.
		assertEquals("30", path.getJSONObject(1).getString("timestamp"));
		// Only 150 and 151 count: (150 + 151) / 2 = 150.5, which getInt reads as 150.
		assertEquals(150, upload.getInt("average_heart_rate")); // 20 is below 31: left out
		new RunKeeperWorkout(app).getRecords();
		// getRecords logs its answer under the Records tag; an ACTIVITIES value of 1 shows the
		// upload just made is counted.
		assertTrue(ShadowLog.getLogsForTag("Records").get(0).msg.contains("{\"stat_type\":\"ACTIVITIES\",\"value\":1}"));
	}

	@Test
	public void notesFollowTheTemperatureUnitHeartRateAbove240IsLeftOutAndNumbersHaveNoGrouping() throws Exception {
		// This time the points go into the database rather than a list. This uploadWorkout
		// overload reads them from there, as the two-point path shows.
		WorkoutDetails.dbHandler.createNewTables();
		WorkoutDetails.dbHandler.createPoint(51.5, -0.1, 10, 1000, 0, 0, 0, 0, 0, 0);
		// This point's 1111.5 becomes total_distance and its altitude 1234.5 is sent as written.
		// Both are over 1000, so a grouping separator would show up here.
		WorkoutDetails.dbHandler.createPoint(51.501, -0.1, 1234.5, 61000, 1111.5f, 0, 60000, 2, 0, 0);
		WeatherCondition weather = new WeatherCondition();
		weather.setTempFahrenheit("52");
		weather.setHumidity("81%");
		weather.setCondition("Light rain");
		// Temperature unit "2" makes the note use the Fahrenheit reading, as the 52°F assertion
		// shows.
		prefs.edit().putString("temperature_preference", "2").commit();
		// 241 is the heart rate passed in; being above 240 it is left out of the upload.
		new RunKeeperWorkout(app).uploadWorkout("route", weather, 241, null);
		waitForToast(R.string.runkeeper_upload_success);
		JSONObject upload = new JSONObject(server.getActivities().get(0));
		assertEquals("52°F 81% Light rain", upload.getString("notes"));
		assertFalse(upload.has("average_heart_rate"));
		assertEquals(2, upload.getJSONArray("path").length());
		assertEquals("1111.5", upload.getString("total_distance")); // no grouping separator
		assertEquals("1234.5", upload.getJSONArray("path").getJSONObject(1).getString("altitude"));
	}

	@Test
	public void aRefusedUploadSaysSo() throws Exception {
		// Replaces the token with one the server never issued.
		prefs.edit().putString("RUNKEEPER_SAVED_TOKEN", "unknown-token").commit();
		new RunKeeperWorkout(app).uploadWorkout(new ArrayList<GpxPoint>(Arrays.asList(new GpxPoint(51.5, -0.1, 10, 0, 0))), null);
		waitForToast(R.string.runkeeper_upload_fail);
		// A refused upload stores nothing and shows the fail toast.
		assertTrue(server.getActivities().isEmpty());
	}

	@Test
	public void theHttpTasksGiveNullOnANon2xxStatusOrWithoutALocation() throws Exception {
		// Posting with a token the server doesn't know draws a non-2xx status. doInBackground is
		// called directly on the test thread, so no executor or toast is involved.
		HttpPost post = new HttpPost("https://api.runkeeper.com/fitnessActivities");
		post.setHeader("Authorization", "Bearer unknown-token");
		post.setEntity(new StringEntity("{\"type\":\"Running\"}"));
		assertNull(new RunKeeperHttpPostAsyncTask(null).doInBackground(post));
		assertNull(new RunKeeperJSONAsyncTask(null).doInBackground(post));
		WeatherServer.start(); // answers 200 without a Location header
		// The weather server answers this URL with 200 but no Location header. A 2xx status alone
		// is not enough, and both POST tasks still give null.
		HttpPost noLocation = new HttpPost("http://www.google.com/ig/api?weather=Leeds");
		assertNull(new RunKeeperHttpPostAsyncTask(null).doInBackground(noLocation));
		assertNull(new RunKeeperJSONAsyncTask(null).doInBackground(noLocation));
		HttpGet team = new HttpGet("https://api.runkeeper.com/team");
		// Without an Authorization header the team request gives null. With the saved token it
		// returns the team JSON.
		assertNull(new RunKeeperHttpGetAsyncTask(null).doInBackground(team));
		team.setHeader("Authorization", "Bearer " + prefs.getString("RUNKEEPER_SAVED_TOKEN", null));
		assertTrue(new RunKeeperHttpGetAsyncTask(null).doInBackground(team).contains("Alex Pace"));
	}

	@Test
	public void aProfileSkipsAMissingKeyAndATeamMemberKeepsWhatCameBeforeIt() throws Exception {
		// Missing keys such as birthday give null without stopping the parse, so location and
		// gender are still read. An elite value of "TRUE" counts as true.
		RunKeeperProfile profile = new RunKeeperProfile(new JSONObject("{\"name\":\"Sam\",\"elite\":\"TRUE\",\"location\":\"Leeds\",\"gender\":\"F\"}"));
		assertEquals("Sam", profile.getName());
		assertTrue(profile.isElite());
		assertNull(profile.getBirthday());
		assertEquals("Leeds F", profile.getLocation() + " " + profile.getGender()); // read past the missing keys
		// With no name, the username falls back to the userID as text.
		RunKeeperStreetTeam nameless = new RunKeeperStreetTeam(new JSONObject("{\"userID\":7,\"url\":\"/t/7\",\"profile\":\"p\"}"));
		assertEquals("7", nameless.getUsername());
		// A missing userID reads as 0, and the username stays null even though a name is given.
		RunKeeperStreetTeam noId = new RunKeeperStreetTeam(new JSONObject("{\"name\":\"Jo\",\"url\":\"/t/7\"}"));
		assertEquals(0, noId.getUserID());
		assertNull(noId.getUsername());
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so posted
	 * toasts get shown. The sleep lets the background upload progress. If time runs out, the final
	 * assert reports the wrong or missing toast.
	 */
	private void waitForToast(int text) throws InterruptedException {
		for (int i = 0; i < 500 && !app.getString(text).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}
}
