/*
 * Posts one request from a background thread using a client created per task. The result travels
 * back through onPostExecute on the UI thread as Message.obj. Without a handler, the outcome is
 * discarded after the request completes.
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
 * Sends one POST in the background and reports the Location header of a 200 or 201 response to the
 * handler. Any other outcome, a missing header included, reports null.
 */
public class RunKeeperJSONAsyncTask extends AsyncTask<HttpPost, Void, String>{
	private Handler _callback; 

	public RunKeeperJSONAsyncTask(Handler callback) {
		_callback = callback;
	}

	protected String doInBackground(HttpPost... params) {
		String retValue = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Only the first element of params is executed. Calling execute with no requests
			// throws before the try's catch clauses can apply.
			HttpResponse response = httpclient.execute(params[0]);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.d("statusCode", String.valueOf(statusCode));
			// Both conditions must hold: 200 with Location gives its value, while 201 without
			// Location or a 500 leaves null. The response entity is never consumed.
			if ((statusCode == 200 || statusCode == 201) && response.getFirstHeader("Location") != null) {
				retValue = response.getFirstHeader("Location").getValue();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after success or either caught exception, closing every connection this task's
			// client opened.
			httpclient.getConnectionManager().shutdown();
		}
		return retValue;		
	}

	/**
	 * Null and a string are the only two outcomes the receiver sees. The message's what field is
	 * left at 0.
	 */
	protected void onPostExecute(String location) {
		if (_callback != null) {
			Message response = new Message();
			response.obj = location;
			_callback.sendMessage(response);
		}
	}
}
