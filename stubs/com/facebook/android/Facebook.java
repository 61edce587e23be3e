// Stand-in for the Facebook SDK's Facebook class (a sign-in and social service this project must
// not reach): a plain in-process sign-in service with one account. authorize signs in at once
// with a fresh token; request answers "me" with the account and keeps posts to "me/feed" in
// posts, which tests read. A request without a token this service issued, or after it expired,
// gets an OAuthException error answer.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public static final String ACCOUNT_ID = "100000000000001";
	public static final String ACCOUNT_NAME = "Sam Runner";
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	/** Every post made to me/feed, in order. */
	public static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());
	private static final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<String>());

	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Told nothing by this stand-in: extending needs no round trip here. */
	public interface ServiceListener {
	}

	/**
	 * The app ID is ignored. The SDK's constructor throws IllegalArgumentException when it is
	 * null; this one never throws.
	 */
	public Facebook(String appId) {
	}

	/**
	 * The activity and permissions are ignored: no sign-in screen opens, and any permission list
	 * is granted.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "fb-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		issuedTokens.add(accessToken);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/** authorize completes at once here, so no sign-in activity result is ever pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Pushes a valid session's expiry out by a full lifetime. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (!isSessionValid())
			return false;
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		return true;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Returns nothing, unlike the SDK's logout, which returns the server's answer as a String.
	 * Here it only forgets the token locally.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {
		issuedTokens.remove(accessToken);
		accessToken = null;
		accessExpires = 0;
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		try {
			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			if (!isSessionValid() || !issuedTokens.contains(accessToken))
				return error("OAuthException", "Invalid OAuth access token.");
			if (path.equals("me") && "GET".equals(httpMethod))
				return new JSONObject().put("id", ACCOUNT_ID).put("name", ACCOUNT_NAME).toString();
			if (path.equals("me/feed") && "POST".equals(httpMethod)) {
				posts.add(new Bundle(params));
				return new JSONObject().put("id", ACCOUNT_ID + "_" + posts.size()).toString();
			}
			return error("GraphMethodException", "Unsupported " + httpMethod + " request to " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("type", type).put("message", message)).toString();
	}
}
