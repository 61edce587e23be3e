/*
 * Pairs an activity name with one summed value so that a list of them can be sorted.
 */
package com.selvador.android.routetracker;

/**
 * The total distance or duration of one activity type. Sorting puts the largest total first.
 */
public class ActivityMeasurement implements Comparable<ActivityMeasurement> {
	private String activityName;
	private double activityMeasurement;

	public ActivityMeasurement(String activityName, double activityMeasurement) {
		this.activityName = activityName;
		this.activityMeasurement = activityMeasurement;
	}

	public String getActivityName() {
		return activityName;
	}

	public double getActivityMeasurement() {
		return activityMeasurement;
	}

	/**
	 * The operands are swapped to sort in descending order. For 5 against 3, Double.compare(3, 5)
	 * gives -1, so 5 comes first. NaN, which Double.compare ranks highest, sorts before every
	 * number.
	 */
	public int compareTo(ActivityMeasurement another) {
		return Double.compare(another.activityMeasurement, activityMeasurement);
	}
}
