/*
 * Replaces the GpsStatus listener calls of Robolectric's LocationManager shadow with a plain list,
 * so adding a listener always succeeds and tests can read back what is registered.
 */
package com.selvador.android.routetracker;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's ShadowLocationManager refuses GpsStatus listeners for every app above API 30;
 * the platform refuses them only for apps that target above 30, which this app does not.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Adding the same listener twice keeps one entry, so a single remove clears it.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		// Returns a copy, so a caller iterating it is unaffected by later adds or removes.
		return new ArrayList<GpsStatus.Listener>(listeners);
	}
}
