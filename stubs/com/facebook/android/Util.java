// Stand-in for the Facebook SDK's Util (a sign-in and social service this project must not
// reach): reads the service's JSON answers.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/** Returns the answer as JSON, or raises FacebookError when it holds an "error" object. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, a bare true or false answer throws JSONException.
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null)
			throw new FacebookError(error.optString("message"), error.optString("type"));
		return json;
	}
}
