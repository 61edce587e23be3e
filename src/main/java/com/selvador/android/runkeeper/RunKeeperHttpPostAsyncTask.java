/*
 * Sends the first request with a fresh client on a background thread. It reads only the status
 * line and headers, never the body. onPostExecute runs on the UI thread and passes the result as
 * Message.obj to the handler given at construction, and drops it if there is none.
 */
package com.selvador.android.runkeeper;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs one POST off the UI thread. The handler receives the Location header of a 200 or 201
 * response, or null on any other status, a missing header or an I/O error.
 */
public class RunKeeperHttpPostAsyncTask extends AsyncTask<HttpPost, Void, String>{
	private Handler _callback; 

	public RunKeeperHttpPostAsyncTask(Handler callback) {
		_callback = callback;
	}

	protected String doInBackground(HttpPost... params) {
		String retValue = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Only params[0] is sent, and any extra requests passed to execute are ignored. An
			// empty array throws here, outside the caught exceptions.
			HttpResponse response = httpclient.execute(params[0]);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.d("statusCode", String.valueOf(statusCode));
			// Worked case: a 201 with a Location header yields that header's value. A 201 without
			// the header, or a 204, yields null.
			if ((statusCode == 200 || statusCode == 201) && response.getFirstHeader("Location") != null) {
				retValue = response.getFirstHeader("Location").getValue();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client belongs to this task alone, so its connections are released here whether
			// execute succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		return retValue;		
	}

	/**
	 * The Message carries only obj, so what stays 0 and receivers tell outcomes apart by null
	 * versus a string.
	 */
	protected void onPostExecute(String location) {
		if (_callback != null) {
			Message response = new Message();
			response.obj = location;
			_callback.sendMessage(response);
		}
	}
}
