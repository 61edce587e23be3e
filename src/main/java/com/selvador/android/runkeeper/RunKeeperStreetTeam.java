/*
 * Holds one team member parsed from a JSON object, where userID, url and profile are required and
 * name is optional. When name is absent, the numeric ID stands in: userID 42 with no name gives
 * username "42".
 */
package com.selvador.android.runkeeper;

import org.json.JSONException;
import org.json.JSONObject;

public class RunKeeperStreetTeam {
	private int userID;
	private String username;
	private String teamUrl;
	private String profilePage;
	
	public RunKeeperStreetTeam(JSONObject streetTeam) {
		try {
			userID = streetTeam.getInt("userID");
			teamUrl = (String)streetTeam.get("url");
			profilePage = (String)streetTeam.get("profile");
			if (streetTeam.has("name"))
				username = (String)streetTeam.get("name");
			else
				username = String.valueOf(userID);
		} catch (JSONException e) {
			// Parsing stops at the first missing required key. If userID is missing, it stays 0
			// and every string stays null; if only url is missing, userID is set and the rest stay
			// null.
			e.printStackTrace();
		}
	}

	public int getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public String getTeamUrl() {
		return teamUrl;
	}

	public String getProfilePage() {
		return profilePage;
	}
}
