/*
 * Sends one Graph request off the main thread through the Facebook SDK, using the path given to
 * execute and the parameter bundle and HTTP method given at construction. The JSON reply is
 * reduced to a single string: the name field if present, otherwise the whole object if it has an
 * id, otherwise null. That string is then delivered on the main thread as the obj of a Message
 * sent to the optional handler.
 */
package com.selvador.android.facebook;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONObject;

public class FacebookJSONAsyncTask extends AsyncTask<String, Void, String>{
    private Facebook facebook;
    private Bundle bundle;
    private String httpAction;
    
	private Handler _callback; 
    public FacebookJSONAsyncTask(Facebook fb, Bundle b, String action, Handler callback){
    	_callback = callback;
    	facebook = fb;
    	bundle = b;
    	httpAction = action;
    }
    
    @Override
    protected String doInBackground(String... params) {
            try {
            	// Only the first execute argument is used, as the request path.
            	String strRet = facebook.request(params[0],bundle,httpAction);
            	try {
                    // A FacebookError from parsing, or any other exception, is logged and leads to
                    // the null return below.
                    JSONObject json = Util.parseJson(strRet);
                    if(!json.isNull("name"))
                    	return (String)json.get("name");
                    else if(!json.isNull("id"))
                    	return json.toString();
            		else{
            			Log.e("Facebook", "Error: "+strRet);
            			return null;
            		}                    	
            	} catch (FacebookError e) {
            		Log.e("Facebook", "Error: "+e.getMessage());
            	}                        
            }
            catch (Exception e) {
            	Log.e("Facebook", "Error: "+e.getMessage());
            }
            return null;
    }
    
    /**
     * Runs on the UI thread after doInBackground. Without a handler the result is dropped; the
     * message's what stays 0, so receivers can only tell replies apart by obj.
     */
    protected void onPostExecute(String result) {
    	if(_callback != null){
            Message response = new Message();
            response.obj = result;
            _callback.sendMessage(response);
    	}        
    }

}
