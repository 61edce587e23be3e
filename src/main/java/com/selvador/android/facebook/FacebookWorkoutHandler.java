/*
 * Posts a finished workout to the user's Facebook feed. updateWorkoutToFacebook builds the post
 * parameters from the current WorkoutDetails duration and distance plus a title and link, then
 * hands them to updateToFacebook. That method restores a stored access token and expiry from the
 * default shared preferences into the shared Utility.mFacebook session. If the session is not
 * valid, it asks the user to authorize publishing, saves the new token and then posts; otherwise
 * it posts at once. The post runs in a FacebookJSONAsyncTask with no callback, so its outcome is
 * only logged.
 */
package com.selvador.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Utility;
import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWorkoutHandler {
	private Context mContext;
	SharedPreferences prefs;
	
	/**
	 * The context must be an Activity whenever authorization may be needed, because
	 * updateToFacebook casts it.
	 */
	public FacebookWorkoutHandler(Context context) {
		mContext = context;
	    prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public void updateWorkoutToFacebook(String title, String link) {
		// Nothing is posted unless a Facebook user name was saved earlier; otherwise the call does
		// nothing.
		if(prefs.getString("FACEBOOK_USER_NAME" ,null) != null) {
			Bundle bundle = new Bundle();
			bundle.putString("picture", "https://lh3.ggpht.com/aANbQ8P6wDjjiD-JSaiI0wD0H_s06ORnqD0pp7dhkY_M_rhUOeiK7X_AAcjmDRd3Kyk");
			bundle.putString("caption", mContext.getString(R.string.elapse_time)+" "+ WorkoutDetails.getDurationString()+" | " +
					mContext.getString(R.string.total_distance)+" "+WorkoutDetails.getDistanceString(false)+ WorkoutDetails.distanceUnit);
			// The link must be non-null or this comparison throws. Only that exact link gets the
			// extra description.
			if(link.equals("http://www.runkeeper.com"))
				bundle.putString("description", mContext.getString(R.string.facebook_get_runkeeper_account));
			bundle.putString("name", title);
			bundle.putString("link", link);
			Log.d("link", link);
			// The actions parameter is sent as a JSON array string holding one name and link
			// object.
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			try {
				jo.put("name", mContext.getString(R.string.become_runkeeper_elite));
				jo.put("link", "https://runkeeper.com/elite?aff=YOUR_AFFILIATE_ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ja.put(jo);
			bundle.putString("actions", ja.toString());
			updateToFacebook(bundle);
		}
	}
	
	public void updateToFacebook(final Bundle b) {
    	// Missing keys give null and 0, which leave the session's current token and expiry
    	// untouched.
    	String access_token = prefs.getString("FACEBOOK_ACCESS_TOKEN", null);
    	long expires = prefs.getLong("FACEBOOK_ACCESS_EXPIRES", 0);
    	if(access_token != null) {
    		Utility.mFacebook.setAccessToken(access_token);
    	}
    	if(expires != 0) {
    		Utility.mFacebook.setAccessExpires(expires);
    	}
    	if(!Utility.mFacebook.isSessionValid()) {
			// On success the new token and expiry are persisted so later posts skip the dialog,
			// and the same bundle is then posted. Error and cancel callbacks only log, so the post
			// is dropped.
			Utility.mFacebook.authorize((Activity)mContext, new String[]{"publish_stream"}, new Facebook.DialogListener() {
				 	@Override
				    public void onComplete(Bundle values) {
					 	SharedPreferences.Editor editor = prefs.edit();
					    editor.putString("FACEBOOK_ACCESS_TOKEN", Utility.mFacebook.getAccessToken());
					    editor.putLong("FACEBOOK_ACCESS_EXPIRES", Utility.mFacebook.getAccessExpires());
					    editor.commit();

				        FacebookJSONAsyncTask task = new FacebookJSONAsyncTask(Utility.mFacebook,b,"POST",null);
				        task.execute("/me/feed");
		 	       	}
				 	@Override
			     	public void onFacebookError(FacebookError e) {
		 	       		Log.d("onFacebookError", "onFacebookError?");
		 	       		Log.d(e.getErrorType(), e.getMessage());
		 	       	}
				 	@Override
			     	public void onError(DialogError e) {
		 	       		Log.d("onError", "onError?");
		 	       		Log.d(e.getLocalizedMessage(), e.getMessage());
		 	       	}
				 	@Override
			     	public void onCancel() {
		 	       		Log.d("onCancel", "onCancel?");
		 	       	}
				});
    	} else {
    		FacebookJSONAsyncTask task = new FacebookJSONAsyncTask(Utility.mFacebook,b,"POST",null);
	        task.execute("/me/feed");
    	}
	}
}
