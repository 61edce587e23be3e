package com.selvador.android.routetracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";
	private static final int NOTIFICATION_ID = 1016;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String title = intent.getStringExtra(EXTRA_TITLE);
		String description = intent.getStringExtra(EXTRA_DESCRIPTION);
		notify(title, description);
		// START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
		// hand it the last intent again, so the notification comes back with its texts.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		stop();
	}

	/**
	 * Every call reuses NOTIFICATION_ID, so the foreground notification is replaced, not
	 * duplicated. FLAG_NO_CLEAR stops users swiping it away. Tapping it opens RouteTracker.
	 */
	private void notify(String title, String description) {
		Notification note = new Notification(R.drawable.icon,
				this.getString(R.string.app_name), System.currentTimeMillis());
		Intent i = new Intent(this, RouteTracker.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		note.setLatestEventInfo(this, title, description, pi);
		note.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(NOTIFICATION_ID, note);
	}

	private void stop() {
		// Passing true also removes the notification.
		stopForeground(true);
	}

}
