package com.selvador.android.runkeeper;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RunKeeperProfile {
	private String name;
	private String birthday;
	private String gender;
	private String location;
	private String profilePage;
	private boolean elite;
	
	/**
	 * A missing name throws JSONException, which is swallowed, so every field stays null and elite
	 * stays false. The other keys are optional: a missing one stays null, and elite false.
	 */
	public RunKeeperProfile(JSONObject profile) {
		Log.d("json object", profile.toString());
		
		try {
			name = (String)profile.get("name");
			String eliteString = profile.optString("elite");
			// Elite arrives as a string. Any value other than "true", in any case, gives false.
			elite = eliteString.equalsIgnoreCase("true");
			profilePage = profile.optString("profile", null);
			birthday = profile.optString("birthday", null);
			location = profile.optString("location", null);
			gender = profile.optString("gender", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getBirthday() {
		return birthday;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public boolean isElite() {
		return elite;
	}

	public String getGender() {
		return gender;
	}


	public String getProfile() {
		return profilePage;
	}
}
