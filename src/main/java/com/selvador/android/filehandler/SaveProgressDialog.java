/*
 * An Activity that also implements Runnable, with an empty constructor and an empty run.
 */
package com.selvador.android.filehandler;

import android.app.Activity;

public class SaveProgressDialog extends Activity implements Runnable{

	
	
	public SaveProgressDialog() {
		
	}

	public void run() {
		
	}
}
