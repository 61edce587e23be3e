/*
 * Fills a list view with one row per workout record, inflating the custom_record layout and
 * copying each WorkoutRecordItem's image and text fields into it. getView keeps the row's child
 * views in a ViewHolder stored as the view's tag, so recycled rows skip both inflation and the
 * view lookups.
 */
package com.selvador.android.routetracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkoutRecordAdapter extends BaseAdapter {
	public Activity context;
	public LayoutInflater inflater;
	/**
	 * Held as Object, but getView casts each element it reads to WorkoutRecordItem, so any other
	 * type in the list throws ClassCastException.
	 */
	ArrayList<Object> itemList;

	public WorkoutRecordAdapter(Activity context, ArrayList<Object> itemList) {
		super();

		this.context = context;
		this.itemList = itemList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.custom_record, null);
			holder.logo = (ImageView) convertView
					.findViewById(R.id.workoutTypeImage);
			holder.title = (TextView) convertView
					.findViewById(R.id.workoutRecordName);
			holder.time = (TextView) convertView
					.findViewById(R.id.workoutRecordTime);
			holder.distance = (TextView) convertView
					.findViewById(R.id.workoutRecordDistance);
			holder.duration = (TextView) convertView
					.findViewById(R.id.workoutRecordDuration);
			holder.elevation = (TextView) convertView
					.findViewById(R.id.workoutRecordElevation);
			holder.calories = (TextView) convertView
					.findViewById(R.id.workoutRecordCalories);

			// The typeface is loaded from assets only when a new row is inflated, and only the
			// title view uses it.
			Typeface font = Typeface.createFromAsset(context.getAssets(),
					"fonts/HOMINIS.ttf");
			holder.title.setTypeface(font);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WorkoutRecordItem item = (WorkoutRecordItem) itemList.get(position);
		holder.logo.setImageResource(item.getImage());
		holder.title.setText(item.getTitle());
		holder.time.setText(item.getTime());
		holder.distance.setText(item.getDistance());
		holder.duration.setText(item.getDuration());
		holder.elevation.setText(item.getElevation());
		holder.calories.setText(item.getCalories());

		return convertView;

	}

	/**
	 * References to one row's child views, found once per inflated row and reused through the
	 * view's tag.
	 */
	public static class ViewHolder {
		ImageView logo;
		TextView title;
		TextView time;
		TextView distance;
		TextView duration;
		TextView elevation;
		TextView calories;

	}

}
