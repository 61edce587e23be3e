/*
 * Keeps a list of map markers for laps and shows a dialog of that lap's details when a marker with
 * a title is tapped. addOverlay and removeOverlay change the list and then call populate, so the
 * base overlay reads the items again through size and createItem, and then redraw the map. onTap
 * reads the unit preference and picks a lap length, then loads the lap row from tableName, using
 * the marker's snippet as the row id.
 */
package com.selvador.android.routetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class LocationOverlay extends ItemizedOverlay {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private String tableName = "information";
	private MapView mapView;

	public LocationOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		// Populating at construction lets the base overlay start from the empty list.
		populate();
		tableName = "information";
	}

	public LocationOverlay(String tableName, Drawable defaultMarker,
			MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		populate();
		this.tableName = tableName;
	}

	public LocationOverlay(Drawable defaultMarker, Context context,
			MapView mapView) {
		this(defaultMarker, mapView);
		mContext = context;
	}

	public LocationOverlay(String tableName, Drawable defaultMarker,
			Context context, MapView mapView) {
		this(defaultMarker, mapView);
		mContext = context;
		this.tableName = tableName;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		try {
			// Any error from populate is swallowed, so the new item stays in the list and the map
			// is still redrawn.
			this.populate();

		} catch (Exception es) {

		}
		mapView.invalidate();
	}

	public void removeOverlay() {
		// Clearing and populating again removes every marker in one step.
		mOverlays.clear();
		try {
			this.populate();
		} catch (Exception es) {

		}

		mapView.invalidate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int i) {
		OverlayItem item = mOverlays.get(i);
		// Markers without a title show nothing, yet the tap is still reported as handled.
		if (item.getTitle() != null) {
			boolean metric = PreferenceManager.getDefaultSharedPreferences(
					mContext).getString("unit_preference", "1").equals("1");
			int autoLapDistance;
			String distanceUnit;
			if (metric) {
				autoLapDistance = 1000;
				distanceUnit = mContext.getString(R.string.km);
			} else {
				// 1609 is the length of a mile in meters, used where 1000 is used for a kilometer.
				autoLapDistance = 1609;
				distanceUnit = mContext.getString(R.string.mile);
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(item.getTitle());

			// The snippet must hold a number, because Long.parseLong throws on any other text.
			LapInformation info = WorkoutDetails.dbHandler.getOneInfo(
					tableName, Long.parseLong(item.getSnippet()));

			dialog.setMessage(info.getAddress() + "\n"
					+ mContext.getString(R.string.lap_time) + " : "
					+ info.getLapTimeString() + "\n"
					+ mContext.getString(R.string.lap_distance) + " : "
					+ info.getLapDistanceString(autoLapDistance, distanceUnit)
					+ "\n" + mContext.getString(R.string.lap_pace) + " : "
					+ info.getLapPaceString(autoLapDistance, distanceUnit));
			dialog.show();

			return true;
		} else
			return true;

	}

	@Override
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// Errors thrown while drawing are swallowed, so that frame simply shows no markers.
		try {
			super.draw(canvas, mapView, shadow);
		} catch (Exception ex) {

		}
	}

}
