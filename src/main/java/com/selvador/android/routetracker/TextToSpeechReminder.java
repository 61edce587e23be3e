package com.selvador.android.routetracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks workout announcements. Setup is asynchronous, and the language is set only once onInit
 * reports success. After turnTTSReminderOff shuts the engine down, this object should not speak
 * again.
 */
public class TextToSpeechReminder implements TextToSpeech.OnInitListener {

	private TextToSpeech mTts;
	
	public TextToSpeechReminder (Context uiContext) {
		
		// Initialize text-to-speech. This is an asynchronous operation.
		// The OnInitListener (second argument) is called after initialization completes.
		mTts = new TextToSpeech(uiContext, 
		    this  // TextToSpeech.OnInitListener
		    );
		
	}
	
    // Implements TextToSpeech.OnInitListener.
    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
	        // Set preferred language to US english.
	        // Note that a language may not be available, and the result will indicate this.
	        mTts.setLanguage(Locale.US);	
		}
    }

    // Turn the Virtual Reminder Off by Shutting Down TTS.
    public void turnTTSReminderOff () {
    	if (mTts != null) {
    	    mTts.stop();
    	    mTts.shutdown();
    	}
    }
    
    // Let's Speak out loud
    public void announceActivityStart() {
    	   // QUEUE_FLUSH drops any pending lap announcement, so start and stop are heard at once.
    	   mTts.speak("Activity Started",
    	        TextToSpeech.QUEUE_FLUSH,  // Drop all pending entries in the playback queue.
    	        null);
    }
    public void announceActivityStop() {
 	   mTts.speak("Activity Stopped",
	        TextToSpeech.QUEUE_FLUSH,  // Drop all pending entries in the playback queue.
	        null);
    }

	public void announceLapDetails(long totalmilliseconds, float lapDistance, int lapSpeed, String lapDistanceUnit) {
	// Splits the lap time into parts, with hours wrapping at 24. For example, 3,725,000 ms gives 1
	// hour, 2 minutes and 5 seconds.
	int totalseconds = (int) ( totalmilliseconds / 1000 ) % 60;
	int totalminutes = (int) (( totalmilliseconds / (1000*60) ) % 60);
	int totalhours = (int) (( totalmilliseconds / (1000*60*60) ) % 24);
	// Each part uses QUEUE_ADD so the parts are spoken in order. Hours are skipped when zero, but
	// minutes and seconds are always spoken, even 0.
	mTts.speak("Lap Time",
    TextToSpeech.QUEUE_ADD, // Add this entry to the end of the playback queue.
    null);
	if (totalhours>0){mTts.speak(String.valueOf(totalhours) + " Hours",
	    TextToSpeech.QUEUE_ADD, // Add this entry to the end of the playback queue.
	    null);}
	mTts.speak(String.valueOf(totalminutes) + " Minutes",
    TextToSpeech.QUEUE_ADD, // Add this entry to the end of the playback queue.
    null);
	mTts.speak(String.valueOf(totalseconds) + " Seconds",
    TextToSpeech.QUEUE_ADD, // Add this entry to the end of the playback queue.
    null);	
	  
	}
  
}
