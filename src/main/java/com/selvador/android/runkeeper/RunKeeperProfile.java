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
	 * Keys are read in the order below. A missing key throws JSONException, which is swallowed, so
	 * that field and all later ones stay null and elite stays false.
	 */
	public RunKeeperProfile(JSONObject profile) {
		Log.d("json object", profile.toString());
		
		try {
			name = (String)profile.get("name");
			String eliteString = (String)profile.get("elite");
			// Elite arrives as a string. Any value other than "true", in any case, gives false.
			elite = eliteString.equalsIgnoreCase("true");
			profilePage = (String)profile.get("profile");
			birthday = (String)profile.get("birthday");
			location = (String)profile.get("location");
			gender = (String)profile.get("gender");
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
