/*
 * Runs one GET request on a background thread and hands its response body to a handler on the UI
 * thread. doInBackground sends only the first request and keeps the body only for status 200 or
 * 201. It returns null for any other status or an I/O error, and onPostExecute then wraps that
 * result in Message.obj.
 */
package com.selvador.android.runkeeper;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RunKeeperHttpGetAsyncTask extends AsyncTask<HttpGet, Void, String>{
	private Handler _callback; 

	public RunKeeperHttpGetAsyncTask(Handler callback) {
		_callback = callback;
	}

	protected String doInBackground(HttpGet... params) {
		String retSrc = null;
		String retValue = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(params[0]);
			// The body is read before the status is checked, so a 404 body is consumed and then
			// dropped, leaving null.
			retSrc = EntityUtils.toString(response.getEntity());

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200 || statusCode == 201) {			
				retValue = retSrc;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each task creates its own client, so shutting its connection manager down here
			// releases its connections on success and failure alike.
			httpclient.getConnectionManager().shutdown();
		}
		return retValue;		
	}

	protected void onPostExecute(String body) {
		if (_callback != null) {
			Message response = new Message();
			response.obj = body;
			_callback.sendMessage(response);
		}
	}

}
