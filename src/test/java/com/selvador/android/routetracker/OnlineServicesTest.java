/*
 * Runs the app's online features under Robolectric against local WeatherServer and RunKeeperServer
 * instances and the test Facebook class, which records every post in Facebook.posts. Each test
 * drives real activities through their menus, preference click listeners and WebView clients.
 * Helpers fire GPS fixes, pick menu items and follow started intents into the next activity.
 * Network work finishes off the main thread, so waitFor polls and drains the main looper until a
 * condition holds. setUp starts both servers and clears preferences, the posts and the static
 * session and recording flags, so no test sees another's accounts or posts.
 */
package com.selvador.android.routetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.Utility;
import com.selvador.android.stubs.server.RunKeeperServer;
import com.selvador.android.stubs.server.WeatherServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: weather, RunKeeper and Facebook against the stand-ins, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
	/**
	 * Preferences are shared with the app under test, so a value written here is what the
	 * activities read on creation.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private RunKeeperServer runKeeper;

	@Before
	public void setUp() throws Exception {
		// Both servers must be up before any activity is built, because a recording may ask for
		// weather at its first fix.
		WeatherServer.start();
		runKeeper = RunKeeperServer.start();
		// commit rather than apply, so the cleared state is on disk before the first activity
		// reads it.
		prefs.edit().clear().commit();
		Facebook.posts.clear();
		// Utility.mFacebook and WorkoutDetails.isRecording are static, so they would otherwise
		// carry over from the previous test.
		Utility.mFacebook = null;
		WorkoutDetails.isRecording = false;
	}

	@After
	public void tearDown() {
		WeatherServer.stop();
		RunKeeperServer.stop();
	}

	@Test
	public void weatherShowsAtTheFirstFixAndIsSavedWithTheWorkout() throws Exception {
		prefs.edit().putString("temperature_preference", "2").commit(); // Fahrenheit
		// The first fix triggers the weather request; humidity and the icon arrive asynchronously,
		// hence the poll. The server's 11°C, converted to Fahrenheit (51.8), is shown rounded as
		// 52°F.
		RouteTracker tracker = startTracker();
		RoboMenu menu = menu(tracker);
		select(tracker, menu, R.string.start);
		fix(tracker, 51.5, 1000);
		TextView humidity = tracker.findViewById(R.id.humidityText);
		ImageView icon = tracker.findViewById(R.id.weatherIcon);
		waitFor(() -> "81%".equals(humidity.getText().toString()) && icon.getDrawable() != null);
		assertEquals("52°F", ((TextView) tracker.findViewById(R.id.temperatureText)).getText().toString());
		// Stopping saves the workout, and the stored temperature and humidity are the displayed
		// strings, unit included.
		select(tracker, menu, R.string.stop);
		Cursor workout = WorkoutDetails.dbHandler.fetchAllWorkouts();
		assertEquals("52°F", workout.getString(workout.getColumnIndex("temperature")));
		assertEquals("81%", workout.getString(workout.getColumnIndex("humidity")));
		assertTrue(Facebook.posts.isEmpty()); // Facebook not connected: no story
	}

	@Test
	public void connectingRunKeeperStoresTheAccountAndDisconnectForgetsIt() throws Exception {
		ActivityController<RouteTrackerPreferences> settings = Robolectric.buildActivity(RouteTrackerPreferences.class).setup();
		Preference connect = settings.get().findPreference("key_connect_to_runkeeper");
		click(connect);
		ReadArticlePage page = next(settings.get(), ReadArticlePage.class);
		// Calling the authorize URL directly, without following redirects, yields the redirect
		// target in the Location header; that URL carries what the page must exchange for a token.
		HttpURLConnection authorize = (HttpURLConnection) new URL(loadedUrl(page)).openConnection();
		authorize.setInstanceFollowRedirects(false);
		// Telling the WebView it finished on the redirect URL stands in for the browser reaching
		// the callback.
		finishLoading(page, authorize.getHeaderField("Location"));
		assertFalse(page.isFinishing()); // the token exchange runs off the main thread
		waitFor(page::isFinishing);
		assertEquals(RunKeeperServer.USER_PROFILE, prefs.getString("RUNKEEPER_USER_URI", null));
		// Pause and resume make the settings screen rebuild its summaries from the stored account.
		settings.pause().resume();
		assertEquals(RunKeeperServer.USER_NAME, connect.getSummary());
		assertEquals(app.getString(R.string.disconnect_from_runkeeper), connect.getTitle());
		// The same preference now disconnects, and the saved token and user name are removed.
		click(connect);
		assertNull(prefs.getString("RUNKEEPER_SAVED_TOKEN", null));
		assertNull(prefs.getString("RUNKEEPER_USER_NAME", null));
		assertEquals(app.getString(R.string.connect_to_runkeeper), connect.getTitle());
	}

	@Test
	public void yesAfterStopUploadsTheWorkoutAndPostsItsPage() throws Exception {
		// A signed-in token, a profile URI and a Facebook user name are preset, so both the upload
		// and the post run after Yes.
		prefs.edit().putString("RUNKEEPER_SAVED_TOKEN", runKeeper.signIn())
				.putString("RUNKEEPER_USER_URI", RunKeeperServer.USER_PROFILE)
				.putString("FACEBOOK_USER_NAME", Facebook.ACCOUNT_NAME).commit();
		RouteTracker tracker = startTracker();
		RoboMenu menu = record(tracker);
		// The upload notes include the weather, so the recording must first hold a humidity value.
		waitFor(() -> WorkoutDetails.weather.getHumidity() != null);
		select(tracker, menu, R.string.stop);
		// Yes on the post-Stop dialog uploads, then posts a story whose link is the new activity
		// page. One post means both finished.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Facebook.posts.size() == 1);
		assertEquals(app.getString(R.string.runkeeper_upload_success), ShadowToast.getTextOfLatestToast());
		JSONObject upload = new JSONObject(runKeeper.getActivities().get(0));
		assertEquals("Running", upload.getString("type"));
		assertEquals(3, upload.getJSONArray("path").length());
		// Duration is the span of the fix times in record(): 121000 − 1000 ms = 120 s.
		assertEquals("120", upload.getString("duration"));
		assertEquals("11°C 81% Light rain", upload.getString("notes"));
		Bundle post = Facebook.posts.get(0);
		assertEquals(RunKeeperServer.USER_PROFILE + "/activity/1", post.getString("link"));
		assertTrue(post.getString("caption").endsWith(" " + WorkoutDetails.getDistanceString(true)));
	}

	@Test
	public void recordsListUploadsASavedWorkout() throws Exception {
		prefs.edit().putString("RUNKEEPER_SAVED_TOKEN", runKeeper.signIn()).commit();
		RouteTracker tracker = startTracker();
		RoboMenu menu = record(tracker);
		select(tracker, menu, R.string.stop);
		// No on the dialog keeps the workout only locally, so the upload must come from the
		// records list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		select(tracker, menu, R.string.menu_records);
		RouteTrackerListRecords records = next(tracker, RouteTrackerListRecords.class);
		ListView list = (ListView) records.findViewById(R.id.recordsListView);
		// The long click opens the list's action mode, whose menu clickActionItem then searches.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		clickActionItem(records, R.string.record_upload);
		// The two waits are separate because the stored activity and the toast can appear in
		// either order.
		waitFor(() -> runKeeper.getActivities().size() == 1);
		waitFor(() -> app.getString(R.string.runkeeper_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, new JSONObject(runKeeper.getActivities().get(0)).getJSONArray("path").length());
		// No Facebook user name is stored, so the upload posts nothing.
		assertTrue(Facebook.posts.isEmpty());
	}

	@Test
	public void streetTeamListsMembersAndOpensTheirPagesToShare() throws Exception {
		prefs.edit().putString("RUNKEEPER_SAVED_TOKEN", runKeeper.signIn()).commit();
		RouteTracker tracker = startTracker();
		select(tracker, menu(tracker), R.string.runkeeper_street_team);
		StreetTeamList team = next(tracker, StreetTeamList.class);
		// The team list is fetched in the background; the adapter is set only when the reply
		// arrives.
		waitFor(() -> team.getListAdapter() != null);
		assertEquals("Jo Trail", team.getListAdapter().getItem(1));
		// Clicking a member opens the reader on that member's page; sharing sends the loaded URL
		// as EXTRA_TEXT inside the chooser intent.
		team.getListView().performItemClick(null, 1, 1);
		ReadArticlePage page = next(team, ReadArticlePage.class);
		assertEquals("https://runkeeper.com/user/jotrail", loadedUrl(page));
		page.onOptionsItemSelected(new RoboMenuItem(R.id.share_article));
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals("https://runkeeper.com/user/jotrail",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		RouteTrackerPreferences settings = Robolectric.buildActivity(RouteTrackerPreferences.class).setup().get();
		// The elite preference opens the same reader page, checked only by its URL prefix.
		click(settings.findPreference("key_become_runkeeper_elite"));
		assertTrue(loadedUrl(next(settings, ReadArticlePage.class)).startsWith("https://runkeeper.com/elite"));
	}

	@Test
	public void facebookConnectsInSettingsWithAFirstStoryAndDisconnects() throws Exception {
		RouteTrackerPreferences settings = Robolectric.buildActivity(RouteTrackerPreferences.class).setup().get();
		Preference connect = settings.findPreference("key_connect_to_facebook");
		Preference onLap = settings.findPreference("key_facebook_update_on_lap");
		// Connecting posts a first story, shows the account name, stores it and enables the lap
		// option; the second click reverses all of it.
		click(connect);
		waitFor(() -> Facebook.posts.size() == 1);
		assertEquals(Facebook.ACCOUNT_NAME, connect.getSummary());
		assertEquals(Facebook.ACCOUNT_NAME, prefs.getString("FACEBOOK_USER_NAME", null));
		assertTrue(onLap.isEnabled());
		assertEquals(app.getString(R.string.app_name), Facebook.posts.get(0).getString("name"));
		click(connect);
		assertNull(prefs.getString("FACEBOOK_ACCESS_TOKEN", null));
		assertFalse(onLap.isEnabled());
		assertEquals(app.getString(R.string.facebook_login), connect.getTitle());
	}

	@Test
	public void whileFacebookIsConnectedEachLapAndTheFinishArePosted() throws Exception {
		// A stored Facebook user name counts as connected here, and posting per lap is switched
		// on.
		prefs.edit().putString("FACEBOOK_USER_NAME", Facebook.ACCOUNT_NAME)
				.putBoolean("key_facebook_update_on_lap", true).commit();
		RouteTracker tracker = startTracker();
		RoboMenu menu = menu(tracker);
		select(tracker, menu, R.string.start);
		fix(tracker, 51.5, 1000);
		// 0.01° of latitude is about 1.11 km, past the 1 km lap, so one lap story is posted.
		fix(tracker, 51.51, 300000); // 1.1 km: one lap
		waitFor(() -> Facebook.posts.size() == 1);
		assertEquals(app.getString(R.string.facebook_tracking_activity), Facebook.posts.get(0).getString("name"));
		select(tracker, menu, R.string.stop); // the closing lap, then the finish story
		waitFor(() -> Facebook.posts.size() == 3);
		assertEquals(app.getString(R.string.facebook_finish_activity), Facebook.posts.get(2).getString("name"));
	}

	@Test
	public void settingsSummariesFollowChangesLockWhileRecordingAndUpgradesOpenTheWebLink() throws Exception {
		RouteTracker tracker = startTracker();
		RoboMenu menu = menu(tracker);
		select(tracker, menu, R.string.start);
		select(tracker, menu, R.string.menu_settings);
		RouteTrackerPreferences settings = next(tracker, RouteTrackerPreferences.class);
		// Unit and temperature preferences are disabled while recording, yet setValue still works,
		// so their summaries can be tested.
		assertFalse(settings.findPreference("unit_preference").isEnabled());
		assertFalse(settings.findPreference("temperature_preference").isEnabled());
		((ListPreference) settings.findPreference("unit_preference")).setValue("2");
		((ListPreference) settings.findPreference("temperature_preference")).setValue("2");
		((ListPreference) settings.findPreference("report_display_preference")).setValue("2");
		// The integer preferences are written straight to storage, and the screen's change
		// listener is expected to update their summaries.
		prefs.edit().putInt("body_weight_preference", 170).putInt("record_update_accuracy_preference", 5).commit();
		assertEquals(app.getString(R.string.mile), summary(settings, "unit_preference"));
		assertEquals(app.getString(R.string.temperature_fahrenheit), summary(settings, "temperature_preference"));
		assertEquals(app.getString(R.string.time), summary(settings, "report_display_preference"));
		assertEquals("170" + app.getString(R.string.pounds), summary(settings, "body_weight_preference"));
		assertEquals("50" + app.getString(R.string.meter), summary(settings, "record_update_accuracy_preference"));

		// With activity checking on, starting an intent nothing resolves fails. Registering a
		// browser only for the web link lets the upgrade click fall back to it.
		shadowOf(app).checkActivities(true); // nothing handles market: here
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.selvador.android.osmroutetracker"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(settings.findPreference("key_upgrade_to_osm"));
		// Only the data URI is compared, since the started intent may differ in other fields.
		assertEquals(web.getData(), shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void deniedRunKeeperAccessClosesThePageWithoutStoring() throws Exception {
		// The reader is opened directly at the authorize link, as the connect preference would
		// open it.
		ReadArticlePage page = Robolectric.buildActivity(ReadArticlePage.class, new Intent(app, ReadArticlePage.class)
				.putExtra("ARTICLE_LINK", "https://runkeeper.com/apps/authorize")).setup().get();
		// An error in the callback closes the page without saving a token.
		finishLoading(page, "http://localhost/?error=access_denied");
		assertTrue(page.isFinishing());
		assertNull(prefs.getString("RUNKEEPER_SAVED_TOKEN", null));
	}

	@Test
	public void aRefusedStreetTeamRequestSaysSo() throws Exception {
		// The server rejects a token it never issued, so the list activity shows the failure
		// toast.
		prefs.edit().putString("RUNKEEPER_SAVED_TOKEN", "unknown-token").commit();
		Robolectric.buildActivity(StreetTeamList.class).setup();
		waitFor(() -> app.getString(R.string.retrieve_information_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Launches RouteTracker with the package's launch intent, as the launcher would.
	 */
	private RouteTracker startTracker() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		RouteTracker tracker = (RouteTracker) Robolectric.buildActivity(RouteTracker.class, launch).setup().get();
		// The decor view is measured and laid out at a fixed 480×800 so the pager's pages exist
		// before any view inside them is looked up.
		View screen = tracker.getWindow().getDecorView(); // the pager adds its pages when measured
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		return tracker;
	}

	/** Starts recording and walks about 220 m in two minutes. */
	private RoboMenu record(RouteTracker tracker) {
		// The three fixes are 0.001° of latitude apart, about 111 m each, one minute apart, so the
		// saved path has 3 points.
		RoboMenu menu = menu(tracker);
		select(tracker, menu, R.string.start);
		fix(tracker, 51.5, 1000);
		fix(tracker, 51.501, 61000);
		fix(tracker, 51.502, 121000);
		return menu;
	}

	/**
	 * Inflates the activity's options menu into a RoboMenu so items can be found by title.
	 */
	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Selects every item whose title matches the string resource; if none matches, it only idles,
	 * and the next assertion fails. Idling runs whatever the selection posted.
	 */
	private static void select(Activity activity, RoboMenu menu, int title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(activity.getString(title)))
				activity.onOptionsItemSelected(menu.getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Accuracy 5 m is below the default 20 m threshold, so every fix is accepted. Only latitude
	 * varies, so distances follow latitude alone.
	 */
	private static void fix(Activity activity, double latitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(-0.1278);
		location.setAccuracy(5);
		location.setTime(time);
		// The fix goes through the shadow LocationManager, reaching the listeners the activity
		// registered.
		shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Preference preference) {
		// Calls the preference's click listener directly, as a tap would; a preference without a
		// listener throws here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(RouteTrackerPreferences settings, String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	/**
	 * Takes the intent the activity last started, checks its target class, and builds that
	 * activity from the same intent so its extras arrive.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String loadedUrl(ReadArticlePage page) {
		// Under Robolectric the WebView records the last URL given to loadUrl; nothing is fetched.
		return shadowOf((WebView) page.findViewById(R.id.articleWebView)).getLastLoadedUrl();
	}

	/** The WebView does not load under Robolectric: it is told the page it ended on. */
	private static void finishLoading(ReadArticlePage page, String url) {
		WebView web = page.findViewById(R.id.articleWebView);
		// loadUrl first, so loadedUrl reports this URL too, then the client's onPageFinished
		// handles it.
		web.loadUrl(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	/** Taps an item of the records list's action bar (opened by the long click). */
	private static void clickActionItem(RouteTrackerListRecords records, int title) throws Exception {
		// The action mode is held in the activity's field mMode; its own mActionMode field holds
		// the platform ActionMode whose menu has the items.
		Field abs = RouteTrackerListRecords.class.getDeclaredField("mMode");
		abs.setAccessible(true);
		Object absMode = abs.get(records);
		Field nativeField = absMode.getClass().getDeclaredField("mActionMode");
		nativeField.setAccessible(true);
		Menu menu = ((android.view.ActionMode) nativeField.get(absMode)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(records.getString(title)))
				menu.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(menu, menu.getItem(i), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so results
	 * posted from background threads run. The final assert fails the test if the condition never
	 * held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
