/*
 * Shows the app's settings screen, keeps each displayed summary in step with the stored values,
 * and runs the connect and disconnect flows for RunKeeper and Facebook. onCreate loads the
 * preference XML, looks up the preferences by key, wires the click listeners and sets the initial
 * titles and summaries. onResume and onPause register and unregister this activity as a change
 * listener, so onSharedPreferenceChanged refreshes summaries only while the screen is in the
 * foreground. The Facebook flow goes from the click listener, through authorize or a restored
 * session, to a profile request whose result reaches asyncCompleted, which stores the user name
 * and posts a feed entry or clears the session.
 */
package com.selvador.android.routetracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Utility;
import com.selvador.android.facebook.FacebookJSONAsyncTask;
import com.selvador.android.preference.SeekBarPreference;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteTrackerPreferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Keys of preferences declared in routetracker_preferences; each must match a key in that XML,
     * because findPreference and the change listener look preferences up by these strings.
     */
    private static final String KEY_TEMPERATURE_DISPLAY_PREFERENCE = "temperature_preference";
    private static final String KEY_REPORT_DISPLAY_PREFERENCE = "report_display_preference";
	private static final String KEY_UPDATE_DISTANCE_PREFERENCE = "record_update_distance_preference";
    private static final String KEY_UPDATE_INTERVAL_PREFERENCE = "record_update_interval_preference";
    private static final String KEY_AUTO_LAP_DISTANCE_PREFERENCE = "auto_lap_distance_preference";
    private static final String KEY_RECORD_UPDATE_ACCURACY_PREFERENCE = "record_update_accuracy_preference";
    private static final String KEY_AUTO_LAP_PREFERENCE = "auto_lap_preference";
	private static final String KEY_UNIT_PREFERENCE = "unit_preference";
	private static final String KEY_MAPVIEW_PREFERENCE = "mapview_satellite";
	private static final String KEY_BODY_WEIGHT_PREFERENCE = "body_weight_preference";
	private static final String KEY_SERVICE_PROVIDER_PREFERENCE = "service_provider_preference";


	private ListPreference mUnitPreference;
	private Preference mUpgradeToPro;
	private Preference mUpgradeToOsm;

	/**
	 * Shared preferences behind this screen; set in onCreate before any listener or summary method
	 * reads it.
	 */
	private SharedPreferences prefs;
	private CheckBoxPreference mLapToFacebook;
	private Preference mConnectToRunKeeper;
	private Preference mRunKeeperElite;
	private SeekBarPreference mBodyWeightPreference;
	private Preference mConnectToFacebook;
	private SeekBarPreference mAccuracyPreference;
	private ListPreference mTemperaturePreference;
	private ListPreference mReportDisplayPreference;
	/**
	 * Order matters: the XML must be added before any findPreference call, and prefs must be set
	 * before the summary methods run; each cast assumes the XML declares that key with the
	 * matching preference type.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle icicle)
	{

		super.onCreate(icicle);
		//Display the actionbar
		   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.routetracker_preferences);
	        // Get a reference to the preferences
	        prefs = getPreferenceScreen().getSharedPreferences();

		mUnitPreference = (ListPreference) getPreferenceScreen()
				.findPreference(KEY_UNIT_PREFERENCE);
		mBodyWeightPreference = ( SeekBarPreference) getPreferenceScreen()
				.findPreference(KEY_BODY_WEIGHT_PREFERENCE);
		mAccuracyPreference = ( SeekBarPreference) getPreferenceScreen()
				.findPreference(KEY_RECORD_UPDATE_ACCURACY_PREFERENCE);
		mTemperaturePreference = (ListPreference)  getPreferenceScreen()
				.findPreference(KEY_TEMPERATURE_DISPLAY_PREFERENCE);
		mReportDisplayPreference = (ListPreference)  getPreferenceScreen()
				.findPreference(KEY_REPORT_DISPLAY_PREFERENCE);
		mConnectToRunKeeper = getPreferenceScreen().findPreference(
				"key_connect_to_runkeeper");
		mConnectToFacebook = getPreferenceScreen().findPreference(
				"key_connect_to_facebook");
		mLapToFacebook = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("key_facebook_update_on_lap");
		mRunKeeperElite = getPreferenceScreen().findPreference(
				"key_become_runkeeper_elite");
		mUpgradeToPro = getPreferenceScreen().findPreference("key_upgrade_to_pro");
		mUpgradeToOsm = getPreferenceScreen().findPreference("key_upgrade_to_osm");

        // Utility.mFacebook is a static instance shared across the app, so it is created only when
        // absent and an existing session object is kept.
        if ( Utility.mFacebook == null )
       	   Utility.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        
		mUpgradeToPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The market scheme is tried first; if starting it throws, for instance when no
				// app handles that scheme, the same listing is opened through its web address
				// instead. Returning true marks the click as handled.
				try
				{
	                Intent i = new Intent(Intent.ACTION_VIEW,
	                        Uri.parse("market://details?id=com.selvador.android.routetrackerpro"));
	                startActivity(i);
				}
				catch (Exception e )
				{
	                Intent i = new Intent(Intent.ACTION_VIEW,
	                        Uri.parse("https://market.android.com/details?id=com.selvador.android.routetrackerpro"));
	                startActivity(i);
				}	
				return true;
			}
		});

		// Same market-then-web fallback as the upgrade entry above, for a different package
		// listing.
		mUpgradeToOsm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
	                Intent i = new Intent(Intent.ACTION_VIEW,
	                        Uri.parse("market://details?id=com.selvador.android.osmroutetracker"));
	                startActivity(i);
				}
				catch (Exception e )
				{
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://market.android.com/details?id=com.selvador.android.osmroutetracker"));
					startActivity(i);

				}			
				return true;
			}
		});

		mConnectToRunKeeper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// A stored RunKeeper token means connected, so the click disconnects; with no
				// token it starts authorization instead.
				String s = prefs.getString("RUNKEEPER_SAVED_TOKEN", null);

				if ( s != null  )
				{
					// The token, user name and URI are removed together so that onResume no longer
					// shows the connected title; title and summary are reset here at once because
					// onResume only changes them when a name is present.
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("RUNKEEPER_SAVED_TOKEN");
					editor.remove("RUNKEEPER_USER_NAME");
					editor.remove("RUNKEEPER_USER_URI");
					editor.commit();

					mConnectToRunKeeper.setTitle(getString(R.string.connect_to_runkeeper));
					mConnectToRunKeeper.setSummary(getString(R.string.connect_to_runkeeper_summary));

				}
				else
				{
					// Authorization runs in ReadArticlePage, which receives the page through the
					// ARTICLE_LINK extra; nothing is stored by this screen at this point.
					Bundle b = new Bundle();
					String page = "https://runkeeper.com/apps/authorize?client_id=YOUR_RUNKEEPER_CLIENT_ID&response_type=code&redirect_uri=http://localhost";
					b.putString("ARTICLE_LINK", page);
					Intent news_page = new Intent(getApplicationContext() , ReadArticlePage.class);
					news_page.putExtras(b);
					startActivity(news_page);
				}
				return true;
			}
		});


		// Opens the RunKeeper Elite page in the same in-app page viewer, passed through the
		// ARTICLE_LINK extra.
		mRunKeeperElite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Bundle b = new Bundle();
				String page = "https://runkeeper.com/elite?aff=YOUR_RUNKEEPER_AFFILIATE_ID";
				b.putString("ARTICLE_LINK", page);
				Intent news_page = new Intent(getApplicationContext() , ReadArticlePage.class);
				news_page.putExtras(b);
				startActivity(news_page);

				return true;
			}
		});

		mConnectToFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// A stored Facebook user name acts as the connected flag: present means the click
				// logs out, absent means it connects.
				String s = prefs.getString("FACEBOOK_USER_NAME", null);

				if ( s != null  )
				{
					// All three stored Facebook values are cleared before logging out the shared
					// session; logout failures are only printed, so the entry is reset and lap
					// posting disabled either way.
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("FACEBOOK_ACCESS_EXPIRES");
					editor.remove("FACEBOOK_ACCESS_TOKEN");
					editor.remove("FACEBOOK_USER_NAME");
					editor.commit();

					try
					{
						Utility.mFacebook.logout(getApplicationContext());
					}
					catch (MalformedURLException e)
					{
							e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					mConnectToFacebook.setTitle(getString(R.string.facebook_login));
					mConnectToFacebook.setSummary(getString(R.string.facebook_login_summary));
					mLapToFacebook.setEnabled(false);

				}
				else
				{
					// A saved session is restored before the validity check; a stored expiry of 0,
					// the default when nothing is saved, is treated as absent and left unset.
					String accessToken = prefs.getString("FACEBOOK_ACCESS_TOKEN", null);
					long accessExpires = prefs.getLong("FACEBOOK_ACCESS_EXPIRES", 0);

					if(accessToken != null) {
						Utility.mFacebook.setAccessToken(accessToken);
					}
					if(accessExpires != 0) {
						Utility.mFacebook.setAccessExpires(accessExpires);
					}

					// If the restored session is valid, only the profile is fetched again.
					if(!Utility.mFacebook.isSessionValid()) {
						// authorize starts its flow from this activity, and onActivityResult
						// forwards the result through authorizeCallback; on success onComplete
						// saves the new token and expiry, then requests the profile.
						Utility.mFacebook.authorize( RouteTrackerPreferences.this, new String[]{"publish_stream"}, new Facebook.DialogListener() {

							@Override
							public void onComplete(Bundle values)
							{
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("FACEBOOK_ACCESS_TOKEN", Utility.mFacebook.getAccessToken());
								editor.putLong("FACEBOOK_ACCESS_EXPIRES", Utility.mFacebook.getAccessExpires());
								editor.commit();

								Bundle params = new Bundle();
								// The profile request for "me" hands its result to asyncCompleted,
								// which stores the user name and updates this screen.
								FacebookJSONAsyncTask getProfileInfo = new FacebookJSONAsyncTask(Utility.mFacebook, params, "GET", asyncCompleted);
								getProfileInfo.execute("me");							}

							// Errors and cancellation do nothing, so the entry stays in its
							// logged-out state and nothing is saved.
							@Override
							public void onFacebookError(FacebookError e) {}

							@Override
							public void onError(DialogError e) {}

							@Override
							public void onCancel() {}

						});
					} else {
						new FacebookJSONAsyncTask(Utility.mFacebook, new Bundle(), "GET", asyncCompleted).execute("me");
					}
				}

				return true;
			}
		});
		// The initial Facebook state comes from the stored user name: with one, the entry shows
		// the name, offers logout and enables lap posting; without one, the XML defaults stay.
		String s = prefs.getString("FACEBOOK_USER_NAME", null);
		if ( s != null  )
		{
			mConnectToFacebook.setSummary(s);
			mConnectToFacebook.setTitle(getString(R.string.facebook_logout));
			mLapToFacebook.setEnabled(true);
		}


					// Summaries are filled once here; afterwards they change only through
					// onSharedPreferenceChanged when the matching key changes.
					setUnitSummary();
					setBodyWeightSummary();
					setAccuracySummary();
					setTemperatureSummary();
					setReportDisplaySummary();

					// While a workout is recording, the unit, body weight, temperature and report
					// display settings are disabled, so they cannot be changed during the
					// recording.
					if ( WorkoutDetails.isRecording)
					{
						mUnitPreference.setEnabled(false);
						mBodyWeightPreference.setEnabled(false);
						mTemperaturePreference.setEnabled(false);
						mReportDisplayPreference.setEnabled(false);
					}
	}

	/**
	 * The RunKeeper name is read here rather than in onCreate, so the title switches to disconnect
	 * each time the screen returns to the foreground, such as after the authorization page opened
	 * by the connect click.
	 */
	protected void onResume()	
	{
		super.onResume();

		String s = prefs.getString("RUNKEEPER_USER_NAME", null);
		if ( s != null  )
		{
			mConnectToRunKeeper.setSummary(s);
			mConnectToRunKeeper.setTitle(getString(R.string.disconnect_from_runkeeper));
		}

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	/**
	 * Unregistering here balances the registration in onResume, so no summary update runs while
	 * the screen is paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	    /**
	     * A stored unit of "1", or no stored value, shows kilometres; any other value shows miles.
	     */
	    private void setUnitSummary() {
	        if ( prefs.getString(KEY_UNIT_PREFERENCE, "1").equals("1")) {
	            mUnitPreference.setSummary(R.string.km);
	        } else {
	            mUnitPreference.setSummary(R.string.mile);
	        }
	    }
	    
	    /**
	     * Shows the stored weight followed by the pounds string, with 150 when unset; for example
	     * a stored 180 shows as 180 followed by that text.
	     */
	    private void setBodyWeightSummary() {
            mBodyWeightPreference.setSummary( prefs.getInt(KEY_BODY_WEIGHT_PREFERENCE, 150) + getString(R.string.pounds));
	    }
	    
	    /**
	     * The stored accuracy is a step that is multiplied by 10 for display in metres: the
	     * default 2 shows as 20 plus the meter string, and a stored 5 shows as 50.
	     */
	    private void setAccuracySummary(){
            mAccuracyPreference.setSummary( prefs.getInt(KEY_RECORD_UPDATE_ACCURACY_PREFERENCE, 2)*10 + getString(R.string.meter));
		    
	    }
	    
	    /**
	     * "1" or no stored value shows Celsius; anything else shows Fahrenheit.
	     */
	    private void setTemperatureSummary()
	    {
			if ( prefs.getString(KEY_TEMPERATURE_DISPLAY_PREFERENCE, "1").equals("1"))
			{
				mTemperaturePreference.setSummary(R.string.temperature_celsius);
			}
			else
			{
				mTemperaturePreference.setSummary(R.string.temperature_fahrenheit);		
				}
		    
	    }
	    
	    /**
	     * "1" or no stored value shows distance; anything else shows time.
	     */
	    private void setReportDisplaySummary() {
			if ( prefs.getString(KEY_REPORT_DISPLAY_PREFERENCE, "1").equals("1"))
			{
				mReportDisplayPreference.setSummary(R.string.distance);
			}
			else
			{
				mReportDisplayPreference.setSummary(R.string.time);		
				}
		    
	    }

	
	/**
	 * Keys are matched ignoring case. Only the five summary keys trigger an update; the other
	 * listed keys and any unlisted key leave the screen unchanged.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		if (key.equalsIgnoreCase(KEY_UNIT_PREFERENCE)) {
			setUnitSummary();
		} else if ( key.equalsIgnoreCase(KEY_BODY_WEIGHT_PREFERENCE ) ) {
			setBodyWeightSummary();
		} else if ( key.equalsIgnoreCase( KEY_RECORD_UPDATE_ACCURACY_PREFERENCE)) {
			setAccuracySummary();
		} else if ( key.equalsIgnoreCase( KEY_TEMPERATURE_DISPLAY_PREFERENCE))
		{
			setTemperatureSummary();
		} else if ( key.equalsIgnoreCase( KEY_REPORT_DISPLAY_PREFERENCE))
		{
			setReportDisplaySummary();
		} else if ( key.equalsIgnoreCase(KEY_SERVICE_PROVIDER_PREFERENCE) || key.equalsIgnoreCase(KEY_MAPVIEW_PREFERENCE)) {
		} else if ( key.equalsIgnoreCase(KEY_UPDATE_INTERVAL_PREFERENCE) || key.equalsIgnoreCase(KEY_UPDATE_DISTANCE_PREFERENCE) ) {
		} else if ( key.equalsIgnoreCase(KEY_AUTO_LAP_PREFERENCE) || key.equalsIgnoreCase(KEY_AUTO_LAP_DISTANCE_PREFERENCE) ) {
		}
	}

	/**
	 * Up in the action bar closes this screen; every item, handled or not, is reported as consumed
	 * by returning true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case android.R.id.home:
            finish();
            break;
    }
		return true;
	}
	
	/**
	 * Created when the activity is constructed, so it runs on the main thread's looper and may
	 * update the preference views. msg.obj is cast to String and used as the user name, with null
	 * meaning the profile request failed.
	 */
	public Handler asyncCompleted = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{

			SharedPreferences.Editor editor = prefs.edit();

			String response = (String) msg.obj;
			if ( response != null )
			{
				
				mConnectToFacebook.setSummary(response);
				mConnectToFacebook.setTitle(getString(R.string.facebook_logout));
				editor.putString("FACEBOOK_USER_NAME", response);
				mLapToFacebook.setEnabled(true);
				// With a name, a first-connect post is built from a picture, caption, description,
				// app name and link, then sent as a POST to the user's feed with no handler for
				// its result.
				Bundle params = new Bundle();
				params.putString("picture", "https://lh3.ggpht.com/aANbQ8P6wDjjiD-JSaiI0wD0H_s06ORnqD0pp7dhkY_M_rhUOeiK7X_AAcjmDRd3Kyk");
				params.putString("caption", getString(R.string.facebook_first_connect_caption));
				params.putString("description", getString(R.string.facebook_first_connect_description)	);
				params.putString("name", getString(R.string.app_name) );
				params.putString("link", "https://fanpage.example/pages/app-page");


				// The actions parameter is a JSON array holding one object with a name and a link,
				// passed in its string form.
				JSONArray jaArray = new  JSONArray();
				JSONObject joObject = new JSONObject();
				try
				{	
					joObject.put("name", getString(R.string.facebook_custom_action_track_route));
					joObject.put("link", "https://play.google.com/store/apps/details?id=com.selvador.android.routetracker");
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}	
				jaArray.put(joObject);
				params.putString("actions", jaArray.toString());
		        FacebookJSONAsyncTask open_graph = new FacebookJSONAsyncTask(Utility.mFacebook, params, "POST", null);
		        open_graph.execute("/me/feed");

			}
			else
			{
				// A null result resets the entry to login, removes the stored token, name and
				// expiry, disables lap posting, shows a failure toast and logs out the shared
				// session.
				mConnectToFacebook.setSummary(getString(R.string.facebook_login_summary));
				mConnectToFacebook.setTitle(getString(R.string.facebook_login));
				editor.remove("FACEBOOK_ACCESS_TOKEN");
				editor.remove("FACEBOOK_USER_NAME");
				editor.remove("FACEBOOK_ACCESS_EXPIRES");
				mLapToFacebook.setEnabled(false);
				Toast.makeText(getApplicationContext(), R.string.facebook_connect_fail, Toast.LENGTH_LONG).show();
				try
				{
					Utility.mFacebook.logout(getApplicationContext());
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			// One commit serves both branches, so the stored name or the removals are written only
			// here.
			editor.commit();
		}
	};
	/**
	 * Only results whose request code equals FACEBOOK_CODE are forwarded to the Facebook session;
	 * results with any other code are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == FACEBOOK_CODE ) {
			Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	    
	}	

	/**
	 * Request code that onActivityResult compares against to route results to authorizeCallback.
	 */
	private static final int FACEBOOK_CODE = 32665;

}
