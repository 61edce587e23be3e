/*
 * Maps the status events of the GPS engine onto three drawables on one ImageView, which is the
 * only state it changes.
 */
package com.selvador.android.routetracker;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.ImageView;

/**
 * Shows the GPS state on an image: searching once GPS starts, fixed at the first fix, off when GPS
 * stops. Satellite status updates leave the image as it is.
 */
public class GpsStatusListener implements GpsStatus.Listener {
	private ImageView gpsStatusImage;

	public GpsStatusListener(LocationManager locationManager,
			TextToSpeechReminder audioReminder, ImageView gpsStatusImage) {
		this.gpsStatusImage = gpsStatusImage;
	}

	public void onGpsStatusChanged(int event) {
		// Unlisted events fall through the switch and keep the current image, so after a first fix
		// the image stays on fixed until GPS stops.
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				gpsStatusImage.setImageResource(R.drawable.gps_searching);
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				gpsStatusImage.setImageResource(R.drawable.gps_fixed);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				gpsStatusImage.setImageResource(R.drawable.gps_off);
				break;
		}
	}
}
