/*
 * Carries one saved workout's display strings, its image resource, and the database row id and
 * table names that locate its data. WorkoutRecordAdapter reads the image and the six display
 * strings for each row. Every field has a setter, so an instance can be edited in place.
 */
package com.selvador.android.routetracker;

public class WorkoutRecordItem {
	/**
	 * The -1 default never survives construction, because the only constructor assigns dbRowId.
	 */
	private long databaseRowId = -1;
	private String title;
	private String time;
	/**
	 * These table names travel with the record for callers that load its data;
	 * WorkoutRecordAdapter reads neither of them.
	 */
	private String trackPointTable;
	private String infoTable;
	private String distance;
	private String duration;
	private String elevation;
	private String calories;
	/**
	 * WorkoutRecordAdapter passes this to ImageView.setImageResource, so it holds a drawable
	 * resource id.
	 */
	private int image;

	/**
	 * The argument order differs from the field order, with trackPointTable and infoTable before
	 * title.
	 */
	public WorkoutRecordItem(long dbRowId, String trackPointTable,
			String infoTable, String title, String time, String distance,
			String duration, String elevation, String calories, int image) {
		this.databaseRowId = dbRowId;
		this.title = title;
		this.time = time;
		this.trackPointTable = trackPointTable;
		this.infoTable = infoTable;
		this.distance = distance;
		this.duration = duration;
		this.elevation = elevation;
		this.calories = calories;
		this.image = image;
	}

	public long getDBRowId() {
		return databaseRowId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTrackPointTable() {
		return trackPointTable;
	}

	public void setTrackPointTable(String trackPointTable) {
		this.trackPointTable = trackPointTable;
	}

	public String getInfoTable() {
		return infoTable;
	}

	public void setInfoTable(String informationTable) {
		this.infoTable = informationTable;
	}

	public String getDistance() {
		return distance;
	}

	public void setDBRowId(long rowId) {
		databaseRowId = rowId;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getElevation() {
		return elevation;
	}

	public void setElevation(String elevation) {
		this.elevation = elevation;
	}

	public String getCalories() {
		return calories;
	}

	public void setCalories(String calories) {
		this.calories = calories;
	}

	public int getImage() {
		return image;
	}

	public void setImage(int image) {
		this.image = image;
	}
}
