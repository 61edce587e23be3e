/*
 * Maps an activity type to its icon and its localized label, using the type's index in the
 * activity_type_preference_value array as the shared key. String lookups go through
 * getWorkoutTypeArrayPosition, and the label array activity_type_preference must list its entries
 * in the same order as the value array.
 */
package com.selvador.android.routetracker;

import android.content.Context;

public class WorkoutActivityType {

	Context mContext;
	public WorkoutActivityType(Context c ) {
		mContext = c;
	}
	
	/**
	 * Positions 0 to 13 each have their own icon; any other position, including a negative one,
	 * gets the running icon, the same as position 0.
	 */
	public int getWorkoutDrawableResources( int position) {

		int drawable_id;
		switch( position ) {
			case 0:
				drawable_id = R.drawable.activity_running;
				break;
			case 1:
				drawable_id = R.drawable.activity_cycling;
				break;
			case 2:
				drawable_id = R.drawable.activity_mountain_biking;
				break;
			case 3:
				drawable_id = R.drawable.activity_walking;
				break;
			case 4:
				drawable_id = R.drawable.activity_hiking;
				break;
			case 5:
				drawable_id = R.drawable.activity_downhill_skiing;
				break;
			case 6:
				drawable_id = R.drawable.activity_crosscountry_skiing;
				break;
			case 7:
				drawable_id = R.drawable.activity_snowboarding;
				break;
			case 8:
				drawable_id = R.drawable.activity_skating;
				break;
			case 9:
				drawable_id = R.drawable.activity_swimming;
				break;
			case 10:
				drawable_id = R.drawable.activity_wheelchair;
				break;
			case 11:
				drawable_id = R.drawable.activity_rowing;
				break;
			case 12:
				drawable_id = R.drawable.activity_elliptical;
				break;
			case 13:
				drawable_id = R.drawable.activity_other;
				break;
			default:
				drawable_id = R.drawable.activity_running;
				break;
		}
		return drawable_id;
	}	
	
	public int getWorkoutDrawableResources( String  workoutType) {
		int workoutTypePosition = getWorkoutTypeArrayPosition(workoutType);
		
		return getWorkoutDrawableResources(workoutTypePosition);
	}
	
	public int getWorkoutTypeArrayPosition( String workoutType) {
		
		String[] activityType = mContext.getResources()
				.getStringArray(R.array.activity_type_preference_value);
		// An unmatched or null type yields 0, so an unknown type maps to the running icon and the
		// first label. The loop has no break, so if a value appears twice, the last match wins.
		int workoutTypePosition = 0;
		for ( int i=0 ; i<activityType.length ; i++ ) {
			if ( activityType[i].equals(workoutType)) {
				workoutTypePosition = i;
			}
		}
		return workoutTypePosition;
		
	}
	
	public String getWorkoutTypeLocaleString ( String workoutType ) {
		String workoutTypeLocale[] = mContext.getResources()
				.getStringArray(R.array.activity_type_preference);
		
		// The value array's position indexes the label array directly; for example, the value at
		// index 3 returns the label at index 3.
		int workoutTypePosition = getWorkoutTypeArrayPosition(workoutType);
		return workoutTypeLocale[workoutTypePosition] ;
	}
	
}
