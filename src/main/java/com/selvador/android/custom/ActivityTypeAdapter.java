/*
 * Builds the rows of a list dialog in code, one per activity type, each an icon followed by a
 * label. The two string arrays and the drawable lookup are matched by position alone, so row n
 * pairs names[n], values[n] and the drawable WorkoutActivityType gives for n. The arrays must
 * therefore keep the same length and order.
 */
package com.selvador.android.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutActivityType;

/**
 * Rows of the activity type dialog: the icon and display name of each type, in the order of
 * activity_type_preference_value. getItem returns the value string of that row.
 */
public class ActivityTypeAdapter extends BaseAdapter {
	private Context mContext;
	private String[] names;
	private String[] values;
	private WorkoutActivityType workoutType;

	public ActivityTypeAdapter(Context context) {
		mContext = context;
		names = context.getResources().getStringArray(R.array.activity_type_preference);
		values = context.getResources().getStringArray(R.array.activity_type_preference_value);
		workoutType = new WorkoutActivityType(context);
	}

	/**
	 * The count comes from values, so names needs at least as many entries, or getView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getCount() {
		return values.length;
	}

	public Object getItem(int position) {
		return values[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * setPadding takes plain pixels, and setTextSize(20) is read as scaled pixels.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(10, 10, 10, 10);

		ImageView icon = new ImageView(mContext);
		icon.setImageResource(workoutType.getWorkoutDrawableResources(position));
		row.addView(icon);

		TextView name = new TextView(mContext);
		name.setText(names[position]);
		name.setTextSize(20);
		name.setPadding(20, 0, 0, 0);
		row.addView(name);

		return row;
	}
}
