/*
 * Opens the SQLite database under a fixed name and schema version, creating only the workouts
 * table on first use. On any version change it drops the route, information and workouts tables
 * and recreates only workouts, so the other two tables are dropped here but not created by this
 * class.
 */
package com.selvador.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackPointDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_TABLE = "route";
	private static final String DATABASE_TABLE_INFO = "information";
	private static final String DATABASE_TABLE_WORKOUTS = "workouts";
	/**
	 * Raising this number makes the helper call onUpgrade on existing installs, which discards
	 * every stored row.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "RouteTracker";
	
	 private static final String DATABASE_CREATE_WORKOUTS = "create table "
		      + DATABASE_TABLE_WORKOUTS + "(_id integer primary key autoincrement, " +
		      		"routename text, " +
		      		"infoname text, " +
		      		"workoutdate datetime, " +
		      		"activitytype text, " +
		      		"workouttype integer, " +
		      		"duration bigint(64), " +
					"distance float, " +
					"speed float, " +
					"pace bigint(64), " +
					"calories float, " +
					"elevationgain float, " + 
					"elevationloss float, " +
					"heartrate int, " +
					"heartratemax int, " +
					"weatherurl text, " +
					"weatherdescription text, " +
					"temperature text, " +
					"humidity text, " +
					"workoutname text" +
		      		");";
	
	public TrackPointDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE_WORKOUTS);
	}
	
	/**
	 * Every upgrade is destructive. IF EXISTS keeps absent tables from causing an error, and
	 * onCreate then rebuilds an empty workouts table.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WORKOUTS);
	    onCreate(db);
	}

}
