package com.selvador.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.selvador.android.routetracker.LapInformation;
import com.selvador.android.routetracker.R;
import com.selvador.android.routetracker.WorkoutDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Wraps one writable SQLite database. It holds the live "route" and "information" tables, the
 * "workouts" index, and one archived route_ and info_ table pair per workout. Most methods take a
 * table name so the same code reads live or archived tables. open must succeed before any other
 * call.
 */
public class DatabaseHandler {

  private TrackPointDatabase dbHelper;
  public SQLiteDatabase database;

  public static final String KEY_ROWID = "_id";
  public static final String KEY_LATITUDE = "latitude";
  public static final String KEY_LONGITUDE = "longitude";
  public static final String KEY_ALTITUDE = "altitude";
  public static final String KEY_TIME = "time";
  public static final String KEY_DISTANCE = "distance";
  public static final String KEY_HEARTRATE = "heartrate";
  public static final String KEY_DURATION = "duration";
  public static final String KEY_TYPE = "type";
  public static final String KEY_SPEED = "speed";
  public static final String KEY_HEADING = "heading"; // heading direction

  // information header information
  public static final String KEY_ADDRESS = "address";
  public static final String KEY_LAP_TIME = "laptime";
  public static final String KEY_TOTAL_TIME = "totaltime";
  public static final String KEY_LAP_DISTANCE = "lapdistance";
  public static final String KEY_TOTAL_DISTANCE = "totaldistance";
  public static final String KEY_AVERAGE_HEARTRATE = "averageheartrate";
  public static final String KEY_LAP_SPEED = "lapspeed";

  // workout information
  public static final String DATABASE_WORKOUT_TABLE = "workouts";
  public static final String KEY_WORKOUT_ROUTE_NAME = "routename";
  public static final String KEY_WORKOUT_INFO_NAME = "infoname";
  public static final String KEY_WORKOUT_DATE = "workoutdate";
  public static final String KEY_WORKOUT_ACTIVITY_TYPE = "activitytype";
  public static final String KEY_WORKOUT_TYPE = "workouttype";
  /**
   * Same column names as the route table's duration and distance, but these belong to the workouts
   * table.
   */
  public static final String KEY_WORKOUT_DURATION = "duration";
  public static final String KEY_WORKOUT_DISTANCE = "distance";
  public static final String KEY_WORKOUT_SPEED = "speed";
  public static final String KEY_WORKOUT_PACE = "pace"; 
  public static final String KEY_WORKOUT_CALORIES = "calories"; 
  public static final String KEY_WORKOUT_ELEVATION_GAIN = "elevationgain"; 
  public static final String KEY_WORKOUT_ELEVATION_LOSS = "elevationloss"; 
  public static final String KEY_WORKOUT_HEART_RATE = "heartrate"; 
  public static final String KEY_WORKOUT_HEART_RATE_MAX = "heartratemax"; 
  public static final String KEY_WORKOUT_NAME = "workoutname";

  // weather information
  public static final String KEY_WORKOUT_WEATHER_DESCRIPTION = "weatherdescription"; // weather description
  public static final String KEY_WORKOUT_WEATHER_ICON_URL = "weatherurl";          
  public static final String KEY_WORKOUT_WEATHER_TEMPERATURE = "temperature"; 
  public static final String KEY_WORKOUT_WEATHER_HUMIDITY = "humidity";         
  
  private Context mContext;

  /**
   * Constructor - takes the context to allow the database to be opened/created
   * 
   * @param ctx the Context within which to work
   */
  public DatabaseHandler (Context ctx) {
      this.mContext = ctx;
  }


  /**
   * Open the track points database. Any failure while opening is printed
   * and not rethrown.
   * 
   * @return this (self reference, allowing this to be chained in an
   *         initialization call)
   */
  public DatabaseHandler open () throws SQLException {
    // If opening fails, database stays null and every later call on this handler fails.
    try {
      dbHelper = new TrackPointDatabase(mContext);
      database = dbHelper.getWritableDatabase();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return this;
  }

  /**
   * Close the database
   */
  public void close () {
    database.close();
    dbHelper.close();
  }

  /**
   * Force create new routes and information tables
   */
  public void createNewTables () {
    try {
      // These column names must match the KEY_ constants used by createContentValues and
      // createInfoContentValues. "if not exists" makes repeated calls harmless, and any error is
      // dropped silently.
      database.execSQL("create table if not exists route(_id integer primary key autoincrement, latitude double, longitude double, altitude double, time bigint(64), distance float, heartrate integer, duration bigint(64), speed float, type integer, heading float);");
      database.execSQL("create table if not exists information(_id integer primary key autoincrement, address text, latitude double, longitude double, laptime bigint(64), totaltime bigint(64), lapdistance float, totaldistance float, averageheartrate integer, lapspeed float);");
    } catch (Exception e) {
    }
  }

  /**
   * Force delete routes and information tables
   */
  public void deleteTables () {
    // Only the live tables are dropped. The workouts index and the archived route_ and info_
    // tables are kept.
    database.execSQL("DROP TABLE IF EXISTS route");
    database.execSQL("DROP TABLE IF EXISTS information");
  }


  /*
   * routes table support
   */
  /**
   * Create new route point using the information provided. If the point is
   * successfully created return the new row id, otherwise return a -1 to
   * indicate failure.
   * 
   * @param latitude the latitude of the track point
   * @param longitude the longitude of the track point
   * @param altitude the altitude of the track point
   * @param time the time of the point
   * @param distance distance of the point
   * @param heartrate rate of heart beat
   * @param duration amount of time taken to travel
   * @param speed speed
   * @param type type of segment
   * @param heading compass heading
   * @return rowId or -1 if failed
   */
  public long createPoint (String table, double latitude, double longitude, double altitude, long time, float distance, int heartrate, long duration, float speed, int type, float heading) {
    ContentValues initialValues = createContentValues(latitude, longitude, altitude, time, distance, heartrate, duration, speed, type, heading);
    // insert returns -1 on failure instead of throwing.
    return database.insert(table, null, initialValues);
  }

  /**
   * The overloads without a table name act on the live "route" table, and the info ones on
   * "information".
   */
  public long createPoint (double latitude, double longitude, double altitude, long time, float distance, int heartrate, long duration, float speed, int type, float heading) {
    return createPoint("route", latitude, longitude, altitude, time, distance, heartrate, duration, speed, type, heading);
  }

  /**
   * Update the track point using the details provided. The point to be updated
   * is specified using the rowId, and it is altered to use the parameter
   * values passed in
   * 
   * @param rowId id of point to update
   * @param latitude the latitude of the track point
   * @param longitude the longitude of the track point
   * @param altitude the altitude of the track point
   * @param time the time of the point
   * @param distance distance of the point
   * @param heartrate rate of heart beat
   * @param duration amount of time taken to travel
   * @param speed speed
   * @param type type of segment
   * @param heading compass heading
   * @return true if successfully updated, false otherwise.
   */
  public boolean updatePoint (String table, long rowId, double latitude, double longitude, double altitude, long time, float distance, int heartrate, long duration, float speed, int type, float heading) {
    ContentValues updateValues = createContentValues(latitude, longitude, altitude, time, distance, heartrate, duration, speed, type, heading);
    // True only if a row with that id existed and was changed.
    return database.update(table, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
  }

  public boolean deletePoint (String table, long rowId) {
    return database.delete(table, KEY_ROWID + "=" + rowId, null) > 0;
  }

  public boolean deletePoint (long rowId) {
    return deletePoint("route", rowId);
  }

  /**
   * Delete all routes in the database
   * 
   * @param table table name
   * @return true if success, otherwise false.
   */
  public boolean deleteAllPoints (String table) {
    // Autoincrement ids start at 1, so _id >= 0 matches every row. Returns false when the table
    // was already empty.
    return database.delete(table, KEY_ROWID + ">= 0", null) > 0;
  }

  public boolean deleteAllPoints () {
    return database.delete("route", KEY_ROWID + ">= 0", null) > 0;
  }

  public float getAverageHeartRate (String table) {
    // AVG covers every row, so points stored with heart rate 0 pull the average down. On an empty
    // table AVG is NULL and reads as 0.
    Cursor mCursor = database.query(table, new String[] { "AVG(" + KEY_HEARTRATE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    float hr = mCursor.getFloat(0);
    mCursor.close();
    return hr;    
  }

  public float getAverageHeartRate () {
    return getAverageHeartRate("route");
  }

  /**
   * On an empty table MIN is NULL and reads as 0.0, which looks the same as a real coordinate of
   * 0. The same holds for the other MIN and MAX getters below.
   */
  public double getMinimumLatitude (String table) {
    Cursor mCursor = database.query(table, new String[] { "MIN(" + KEY_LATITUDE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    double minLatitude = mCursor.getDouble(0);
    mCursor.close();
    return minLatitude;
  }

  public double getMinimumLatitude () {
    return getMinimumLatitude("route");
  }

  public double getMaximumLatitude (String table) {
    Cursor mCursor = database.query(table, new String[] { "MAX(" + KEY_LATITUDE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    double maxLatitude = mCursor.getDouble(0);
    mCursor.close();
    return maxLatitude;
  }

  public double getMaximumLatitude () {
    return getMaximumLatitude("route");
  }

  public double getMinimumLongitude (String table) {
    Cursor mCursor = database.query(table, new String[] { "MIN(" + KEY_LONGITUDE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    double minLongitude = mCursor.getDouble(0);
    mCursor.close();
    return minLongitude;
  }

  public double getMinimumLongitude () {
    return getMinimumLongitude("route");
  }

  public double getMaximumLongitude (String table) {
    Cursor mCursor = database.query(table, new String[] { "MAX(" + KEY_LONGITUDE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    double maxLongitude = mCursor.getDouble(0);
    mCursor.close();
    return maxLongitude;
  }

  public double getMaximumLongitude () {
    return getMaximumLongitude("route");
  }

  public double getMaximumAltitude (String table) {
    Cursor mCursor = database.query(table, new String[] { "MAX(" + KEY_ALTITUDE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    double maxAltitude = mCursor.getDouble(0);
    mCursor.close();
    return maxAltitude;
  }

  public double getMaximumAltitude () {
    return getMaximumAltitude("route");
  }

  public double getMinimumAltitude (String table) {
    Cursor mCursor = database.query(table, new String[] { "MIN(" + KEY_ALTITUDE + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    double minAltitude = mCursor.getDouble(0);
    mCursor.close();
    return minAltitude;
  }

  public double getMinimumAltitude () {
    return getMinimumAltitude("route");
  }

  public Cursor fetchAllPoints (String table) {
    Cursor mCursor = database.query(table, new String[] { KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE, KEY_ALTITUDE, KEY_TIME, KEY_DISTANCE, KEY_HEARTRATE, KEY_DURATION, KEY_SPEED, KEY_TYPE, KEY_HEADING }, null, null, null, null, null);
    // query leaves the cursor before the first row, and moving to the first row lets callers read
    // at once. The caller owns the cursor and must close it.
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;
  }

  public Cursor fetchAllPoints () {
    return fetchAllPoints("route");
  }

  public Cursor fetchAllAltitudes (String table) {
    Cursor mCursor = database.query(table, new String[] { KEY_ROWID, KEY_ALTITUDE, KEY_DISTANCE }, null, null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;
  }

  public Cursor fetchAllAltitudes () {
    return fetchAllAltitudes("route");
  }

  public Cursor fetchPoint (String table, long rowId) throws SQLException {
    Cursor mCursor = database.query(true, table, new String[] { KEY_ROWID, KEY_LATITUDE, KEY_LONGITUDE, KEY_ALTITUDE, KEY_TIME, KEY_DISTANCE, KEY_HEARTRATE, KEY_DURATION, KEY_SPEED, KEY_TYPE, KEY_HEADING }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;
  }

  public Cursor fetchPoint (long rowId) {
    return fetchPoint("route", rowId);
  }

  /**
   * Create the contents of a track point in the format required by the
   * database
   * 
   * @param time the time of the point
   * @param type of point segment
   * @param latitude the latitude of the point
   * @param longitude the longitude of the point
   * @param altitude the altitude of the point
   * @return values the content values
   */
  private ContentValues createContentValues (double latitude, double longitude, double altitude, long time, float distance, int heartrate, long duration, float speed, int type, float heading) {
    ContentValues values = new ContentValues();
    values.put(KEY_LATITUDE, latitude);
    values.put(KEY_LONGITUDE, longitude);
    values.put(KEY_ALTITUDE, altitude);
    values.put(KEY_TIME, time);
    values.put(KEY_DISTANCE, distance);
    values.put(KEY_HEARTRATE, heartrate);
    values.put(KEY_DURATION, duration);
    values.put(KEY_SPEED, speed);
    values.put(KEY_TYPE, type);
    values.put(KEY_HEADING, heading);
    return values;
  }

  public long getPointCount (String table) {
    Cursor mCursor = database.query(table, new String[] { KEY_ROWID }, null, null, null, null, null);
    // Counts by fetching every id, so an empty table gives 0.
    long count = mCursor.getCount();
    mCursor.close();
    return count;    
  }

  public long getPointCount () {
    return getPointCount("route");
  }

  public long getLastRow (String table) {
    // This is the highest id still present, not the highest ever issued. An empty table gives 0.
    Cursor mCursor = database.query(table, new String[] { "MAX(" + KEY_ROWID + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    long lastRow = mCursor.getLong(0);
    mCursor.close();
    return lastRow;
  }

  public long getLastRow () {
    return getLastRow("route");
  }

  public GeoPoint getGeoPoint (String table, long rowId) {
    Cursor mCursor = fetchPoint(table, rowId);
    GeoPoint geopt = null;
    if (mCursor != null) {
      mCursor.moveToFirst();
      // GeoPoint takes integer microdegrees, so a latitude of 43.6532 becomes 43653200. The cast
      // truncates toward zero. Columns 1 and 2 are latitude and longitude in the projection order
      // of fetchPoint.
      geopt = new GeoPoint((int) (mCursor.getDouble(1) * 1E6), (int) (mCursor.getDouble(2) * 1E6));
    }
    mCursor.close();
    return geopt;
  }

  public GeoPoint getGeoPoint (long rowId) {
    return getGeoPoint("route", rowId);
  }


  /*
   * information table support
   */
  /**
   * Create new information using the information provided. If the point is
   * successfully created return the new row id, otherwise return a -1 to
   * indicate failure.
   * 
   * @param address the address of the track point
   * @param latitude the latitude of the Lap point
   * @param longitude the longitude of the track point
   * @param lapTime how much time taken for the lap
   * @param totalTime total time spent up to this lap point
   * @param lapDistance distance between this and the previous lap point
   * @param totalDistance total distance between this lap point and the starting point
   * @param averageHR average heart rate
   * @param lapSpeed lap speed
   * @return rowid or -1 if failed
   */
  public long createInfo (String table, String address, double latitude, double longitude, long lapTime, long totalTime, float lapDistance, float totalDistance, int averageHR, float lapSpeed) {
    ContentValues initialValues = createInfoContentValues(address, latitude, longitude, lapTime, totalTime, lapDistance, totalDistance, averageHR, lapSpeed);
    return database.insert(table, null, initialValues);
  }

  public long createInfo (String address, double latitude, double longitude, long lapTime, long totalTime, float lapDistance, float totalDistance, int averageHR, float lapSpeed) {
    return createInfo("information", address, latitude, longitude, lapTime, totalTime, lapDistance, totalDistance, averageHR, lapSpeed);
  }

  /**
   * Update the lap info using the details provided. The lap to be updated
   * is specified using the rowId, and it is altered to use the parameter
   * values passed in
   * 
   * @param rowId id of point to update
   * @param address the address related to the lap
   * @param latitude the latitude of the Lap point
   * @param longitude the longitude of the Lap point
   * @param lapTime how much time taken for the lap
   * @param totalTime total time spent up to this lap point
   * @param lapDistance distance between this and the previous lap point
   * @param totalDistance distance between the starting point and this lap point
   * @param averageHR average heart rate
   * @param lapSpeed lap speed
   * @return true if successfully updated, false otherwise.
   */
  public boolean updateInfo (String table, long rowId, String address, double latitude, double longitude, long lapTime, long totalTime, float lapDistance, float totalDistance, int averageHR, float lapSpeed) {
    ContentValues updateValues = createInfoContentValues(address, latitude, longitude, lapTime, totalTime, lapDistance, totalDistance, averageHR, lapSpeed);
    return database.update(table, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
  }

  public boolean deleteInfo (String table, long rowId) {
    return database.delete(table, KEY_ROWID + "=" + rowId, null) > 0;
  }

  public boolean deleteInfo (long rowId) {
    return deleteInfo("information", rowId);
  }

  public boolean deleteAllInfos (String table) {
    return database.delete(table, KEY_ROWID + ">= 0", null) > 0;
  }

  public boolean deleteAllInfos () {
    return deleteAllInfos("information");
  }

  public Cursor fetchAllInfos (String table) {
    Cursor mCursor = database.query(table, new String[] { KEY_ROWID, KEY_ADDRESS, KEY_LATITUDE, KEY_LONGITUDE, KEY_LAP_TIME, KEY_TOTAL_TIME, KEY_LAP_DISTANCE, KEY_TOTAL_DISTANCE, KEY_AVERAGE_HEARTRATE, KEY_LAP_SPEED }, null, null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;    
  }

  public Cursor fetchAllInfos () {
    return fetchAllInfos("information");
  }

  public Cursor fetchAllLapPaceInfos (String table) {
    Cursor mCursor = database.query(table, new String[] { KEY_ROWID, KEY_LAP_TIME, KEY_LAP_DISTANCE, KEY_TOTAL_DISTANCE }, null, null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;    
  }

  public Cursor fetchAllLapPaceInfos () {
    return fetchAllLapPaceInfos("information");
  }

  public Cursor fetchInfo (String table, long rowId) throws SQLException {
    Cursor mCursor = database.query(true, table, new String[] { KEY_ROWID, KEY_ADDRESS, KEY_LATITUDE, KEY_LONGITUDE, KEY_LAP_TIME, KEY_TOTAL_TIME, KEY_LAP_DISTANCE, KEY_TOTAL_DISTANCE, KEY_AVERAGE_HEARTRATE, KEY_LAP_SPEED }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;
  }

  public Cursor fetchInfo (long rowId) {
    return fetchInfo("information", rowId);
  }

  public long getInfoCount (String table) {
    Cursor mCursor = database.query(table, new String[] { KEY_ROWID }, null, null, null, null, null);
    long count = mCursor.getCount();
    mCursor.close();
    return count;    
  }

  public long getInfoCount () {
    return getInfoCount("information");
  }

  /*
   *  Private method handling information information
   */
  private ContentValues createInfoContentValues (String address, double latitude, double longitude, long lapTime, long totalTime, float lapDistance, float totalDistance, int averageHR, float lapSpeed) {
    ContentValues values = new ContentValues();
    values.put(KEY_ADDRESS, address);
    values.put(KEY_LATITUDE, latitude);
    values.put(KEY_LONGITUDE, longitude);
    values.put(KEY_LAP_TIME, lapTime);
    values.put(KEY_TOTAL_TIME, totalTime);
    values.put(KEY_LAP_DISTANCE, lapDistance);
    values.put(KEY_TOTAL_DISTANCE, totalDistance);
    values.put(KEY_AVERAGE_HEARTRATE, averageHR);
    values.put(KEY_LAP_SPEED, lapSpeed);
    return values;
  }

  public long getLastInfoRow (String table) {
    Cursor mCursor = database.query(table, new String[] { "MAX(" + KEY_ROWID + ")" }, null, null, null, null, null);
    mCursor.moveToFirst();
    long lastRow = mCursor.getLong(0);
    mCursor.close();
    return lastRow;
  }

  public long getLastInfoRow () {
    return getLastInfoRow("information");
  }

  public LapInformation getOneInfo (String table, long rowId) {
    Cursor mCursor = fetchInfo(table, rowId);
    LapInformation lapInformation = null;
    if (mCursor != null) {
      mCursor.moveToFirst();
      // Column indexes follow the projection in fetchInfo, from 1 (address) to 8 (average heart
      // rate). The lap speed at 9 is not passed to LapInformation.
      lapInformation = new LapInformation(mCursor.getString(1), mCursor.getDouble(2), mCursor.getDouble(3), mCursor.getLong(4), mCursor.getLong(5), mCursor.getFloat(6), mCursor.getFloat(7), mCursor.getInt(8));
    }
    mCursor.close();
    return lapInformation;
  }

  public LapInformation getOneInfo (long rowId) {
    return getOneInfo("information", rowId);
  }

  public ArrayList<LapInformation> getAllInfos (String table) {
    Cursor mCursor = fetchAllInfos(table);
    ArrayList<LapInformation> infos = new ArrayList<LapInformation>();
    // fetchAllInfos has already moved to the first row. On an empty table the cursor is already
    // after the last row, so an empty list is returned.
    while (!mCursor.isAfterLast()) {
      infos.add(new LapInformation(mCursor.getString(1), mCursor.getDouble(2), mCursor.getDouble(3), mCursor.getLong(4), mCursor.getLong(5), mCursor.getFloat(6), mCursor.getFloat(7), mCursor.getInt(8)));
      mCursor.moveToNext();
    }
    mCursor.close();
    return infos;
  }

  public ArrayList<LapInformation> getAllInfos () {
    return getAllInfos("information");
  }


  /*
   * workout table support
   */
  /**
   * Create a new workout entry from the current route and information
   * tables. If the workout is successfully created return the new row id,
   * otherwise return a -1 to indicate failure.
   * 
   * @param workoutName the name of the workout
   * @return rowid, 0 if the workout already exists, or -1 if failed
   */
  public long createWorkout (String workoutName) {

    // Zero-pads the file time to 15 digits, so a time of 1300000000000 gives
    // "route_001300000000000" and "info_001300000000000". The other createWorkout overload uses
    // the unpadded value, so the two overloads name the same time differently unless it already
    // has 15 digits.
    String routeTable   = "route_" + String.format("%015d", WorkoutDetails.fileTime);
    String infoTable    = "info_" + String.format("%015d", WorkoutDetails.fileTime);

    // Duplicates are detected by the archived route table name. A match shows a message and
    // returns 0, which callers must tell apart from a new row id and from the -1 that insert
    // returns on failure.
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID }, KEY_WORKOUT_ROUTE_NAME+"='"+routeTable+"'", null, null, null, null);
    if (mCursor.getCount() > 0) {
      mCursor.close();
      Toast.makeText(mContext, R.string.record_import_file_exist, Toast.LENGTH_LONG).show();
      return 0;
    }
    mCursor.close();

    // drop any leftover tables with the same names
    database.execSQL("DROP TABLE IF EXISTS "+routeTable);
    database.execSQL("DROP TABLE IF EXISTS "+infoTable);

    // copy routes and information tables into new files
    database.execSQL("create table "+routeTable+" as select * from route");
    database.execSQL("create table "+infoTable+" as select * from information");
    
    ContentValues initialValues = createWorkoutContentValues(routeTable, infoTable, workoutName);
    return database.insert(DATABASE_WORKOUT_TABLE, null, initialValues);
  }

  public long createWorkout (long time, String workoutName) {
    String routeTable   = "route_" + String.valueOf(time);
    String infoTable    = "info_" + String.valueOf(time);

    // rename tables
    database.execSQL("ALTER TABLE route RENAME TO "+routeTable);
    database.execSQL("ALTER TABLE information RENAME TO "+infoTable);
    
    ContentValues initialValues = createWorkoutContentValues(routeTable, infoTable, workoutName);
    return database.insert(DATABASE_WORKOUT_TABLE, null, initialValues);
  }

  /*
   *  Private method handling workout information
   */
  private ContentValues createWorkoutContentValues (String routeName, String infoName, String workoutName) {
    ContentValues values = new ContentValues();

    Calendar calendar = Calendar.getInstance();
    // The stored date always comes from WorkoutDetails.fileTime, even when the time-taking
    // createWorkout overload was given a different time.
    calendar.setTimeInMillis(WorkoutDetails.fileTime);
    // The fetchWorkoutsBy methods run SQLite strftime on this "yyyy-MM-dd HH:mm:ss" text. Because
    // its fields are fixed width and most significant first, text order equals time order for MIN,
    // MAX and the DESC sorts. Changing the pattern breaks all of them. The default time zone of
    // the device is used.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
    String workoutDate = formatter.format(calendar.getTime());
    // A null name falls back to the formatted date, so every workout row gets a non-null name.
    if (workoutName == null)
      workoutName = workoutDate;

    values.put(KEY_WORKOUT_ROUTE_NAME, routeName);
    values.put(KEY_WORKOUT_INFO_NAME, infoName);

    // date
    values.put(KEY_WORKOUT_DATE, workoutDate);

    // activity type
    values.put(KEY_WORKOUT_ACTIVITY_TYPE, WorkoutDetails.getActivityType());

    // info
    values.put(KEY_WORKOUT_TYPE, 0);

    values.put(KEY_WORKOUT_DURATION, WorkoutDetails.getDuration());
    values.put(KEY_WORKOUT_DISTANCE, WorkoutDetails.totalDistance);
    values.put(KEY_WORKOUT_SPEED, WorkoutDetails.getAverageSpeed());
    values.put(KEY_WORKOUT_PACE, WorkoutDetails.getAveragePace());

    values.put(KEY_WORKOUT_CALORIES, WorkoutDetails.caloriesBurnt);
    values.put(KEY_WORKOUT_ELEVATION_GAIN, WorkoutDetails.elevationGain);
    values.put(KEY_WORKOUT_ELEVATION_LOSS, WorkoutDetails.elevationLoss);

    values.put(KEY_WORKOUT_HEART_RATE, WorkoutDetails.getAverageHeartRate()); //heartrate
    values.put(KEY_WORKOUT_HEART_RATE_MAX, WorkoutDetails.heartRateMax); //heartratemax

    // weather
    values.put(KEY_WORKOUT_WEATHER_ICON_URL, WorkoutDetails.weather.getIconURL());
    values.put(KEY_WORKOUT_WEATHER_DESCRIPTION, WorkoutDetails.weather.getCondition());
    values.put(KEY_WORKOUT_WEATHER_TEMPERATURE, WorkoutDetails.getTemperature());
    values.put(KEY_WORKOUT_WEATHER_HUMIDITY, WorkoutDetails.weather.getHumidity());
    
    // workout name
    values.put(KEY_WORKOUT_NAME, workoutName);

    return values;
  }

  public boolean updateWorkoutTitle (long rowId, String newWorkoutTitle) {
    ContentValues updateValues = new ContentValues();
    updateValues.put(KEY_WORKOUT_NAME, newWorkoutTitle);
    return database.update(DATABASE_WORKOUT_TABLE, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
  }

  public String getOldestWorkoutDate () {
    // The fixed-width date text makes MIN the oldest workout. With no workouts the result is null.
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { "MIN(" + KEY_WORKOUT_DATE + ")" }, null, null, null, null, null);
    String date = null;
    if (mCursor != null) {
      mCursor.moveToFirst();
      date = mCursor.getString(0);
    }
    mCursor.close();
    return date;
  }

  public String getLatestWorkoutDate () {
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { "MAX(" + KEY_WORKOUT_DATE + ")" }, null, null, null, null, null);
    String date = null;
    if (mCursor != null) {
      mCursor.moveToFirst();
      date = mCursor.getString(0);
    }
    mCursor.close();
    return date;
  }

  public Cursor fetchAllWorkouts () {
    // Callers read these columns by index, so this order is part of the contract. Rows come newest
    // first by date text.
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID, KEY_WORKOUT_ROUTE_NAME, KEY_WORKOUT_INFO_NAME, KEY_WORKOUT_DATE, KEY_WORKOUT_ACTIVITY_TYPE, KEY_WORKOUT_TYPE, KEY_WORKOUT_DURATION, KEY_WORKOUT_DISTANCE, KEY_WORKOUT_SPEED, KEY_WORKOUT_PACE, KEY_WORKOUT_CALORIES, KEY_WORKOUT_ELEVATION_GAIN, KEY_WORKOUT_ELEVATION_LOSS, KEY_WORKOUT_HEART_RATE, KEY_WORKOUT_HEART_RATE_MAX, KEY_WORKOUT_WEATHER_ICON_URL, KEY_WORKOUT_WEATHER_DESCRIPTION, KEY_WORKOUT_WEATHER_TEMPERATURE, KEY_WORKOUT_WEATHER_HUMIDITY, KEY_WORKOUT_NAME }, null, null, null, null, KEY_WORKOUT_DATE+" DESC");
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;    
  }

  public Cursor fetchWorkoutsByYear (int year) {
    // The comparison is on text, so the year is padded to four digits to match the %Y output of
    // strftime exactly.
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID, KEY_WORKOUT_ROUTE_NAME, KEY_WORKOUT_INFO_NAME, KEY_WORKOUT_DATE, KEY_WORKOUT_ACTIVITY_TYPE, KEY_WORKOUT_TYPE, KEY_WORKOUT_DURATION, KEY_WORKOUT_DISTANCE, KEY_WORKOUT_SPEED, KEY_WORKOUT_PACE, KEY_WORKOUT_CALORIES, KEY_WORKOUT_ELEVATION_GAIN, KEY_WORKOUT_ELEVATION_LOSS, KEY_WORKOUT_HEART_RATE, KEY_WORKOUT_HEART_RATE_MAX, KEY_WORKOUT_WEATHER_ICON_URL, KEY_WORKOUT_WEATHER_DESCRIPTION, KEY_WORKOUT_WEATHER_TEMPERATURE, KEY_WORKOUT_WEATHER_HUMIDITY, KEY_WORKOUT_NAME }, "strftime('%Y', " + KEY_WORKOUT_DATE + ") = '" + String.format("%04d", year) + "'", null, null, null, KEY_WORKOUT_DATE+" DESC");
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;    
  }

  public Cursor fetchWorkoutsByMonth (int year, int month) {
    // The month is 1-based and padded to two digits, so month 3 becomes "03" to match %m.
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID, KEY_WORKOUT_ROUTE_NAME, KEY_WORKOUT_INFO_NAME, KEY_WORKOUT_DATE, KEY_WORKOUT_ACTIVITY_TYPE, KEY_WORKOUT_TYPE, KEY_WORKOUT_DURATION, KEY_WORKOUT_DISTANCE, KEY_WORKOUT_SPEED, KEY_WORKOUT_PACE, KEY_WORKOUT_CALORIES, KEY_WORKOUT_ELEVATION_GAIN, KEY_WORKOUT_ELEVATION_LOSS, KEY_WORKOUT_HEART_RATE, KEY_WORKOUT_HEART_RATE_MAX, KEY_WORKOUT_WEATHER_ICON_URL, KEY_WORKOUT_WEATHER_DESCRIPTION, KEY_WORKOUT_WEATHER_TEMPERATURE, KEY_WORKOUT_WEATHER_HUMIDITY, KEY_WORKOUT_NAME }, "strftime('%Y-%m', " + KEY_WORKOUT_DATE + ") = '" + String.format("%04d-%02d", year, month) + "'", null, null, null, KEY_WORKOUT_DATE+" DESC");
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;    
  }

  public Cursor fetchWorkoutsByWeek (int year, int week) {
    // %W week number of the year from 0...; %w weekday (from 0);  %Y year
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID, KEY_WORKOUT_ROUTE_NAME, KEY_WORKOUT_INFO_NAME, KEY_WORKOUT_DATE, KEY_WORKOUT_ACTIVITY_TYPE, KEY_WORKOUT_TYPE, KEY_WORKOUT_DURATION, KEY_WORKOUT_DISTANCE, KEY_WORKOUT_SPEED, KEY_WORKOUT_PACE, KEY_WORKOUT_CALORIES, KEY_WORKOUT_ELEVATION_GAIN, KEY_WORKOUT_ELEVATION_LOSS, KEY_WORKOUT_HEART_RATE, KEY_WORKOUT_HEART_RATE_MAX, KEY_WORKOUT_WEATHER_ICON_URL, KEY_WORKOUT_WEATHER_DESCRIPTION, KEY_WORKOUT_WEATHER_TEMPERATURE, KEY_WORKOUT_WEATHER_HUMIDITY, KEY_WORKOUT_NAME }, "strftime('%Y-%W', " + KEY_WORKOUT_DATE + ") = '" + String.format("%04d-%02d", year, week) + "'", null, null, null, KEY_WORKOUT_DATE+" DESC");
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;    
  }

  public long fetchMonthlyDurationByActivityType (String activityType, int year, int month) {
    // The activity type is bound as an argument, and String.valueOf turns a null type into the
    // text "null". When no rows match, SUM yields NULL and the cursor reads it as 0.
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { "SUM("+KEY_WORKOUT_DURATION+")" }, KEY_WORKOUT_ACTIVITY_TYPE+"=? AND strftime('%Y-%m', " + KEY_WORKOUT_DATE + ") = '" + String.format("%04d-%02d", year, month) + "'", new String[] { String.valueOf(activityType) }, null, null, null);
    mCursor.moveToFirst();
    long duration = mCursor.getLong(0);
    mCursor.close();
    return duration;    
  }

  public float fetchMonthlyDistanceByActivityType (String activityType, int year, int month) {
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { "SUM("+KEY_WORKOUT_DISTANCE+")" }, KEY_WORKOUT_ACTIVITY_TYPE+"=? AND strftime('%Y-%m', " + KEY_WORKOUT_DATE + ") = '" + String.format("%04d-%02d", year, month) + "'", new String[] { String.valueOf(activityType) }, null, null, null);
    mCursor.moveToFirst();
    float distance = mCursor.getFloat(0);
    mCursor.close();
    return distance;    
  }

  public Cursor getWorkoutTableByRowId (long rowId) {
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID, KEY_WORKOUT_ROUTE_NAME, KEY_WORKOUT_INFO_NAME, KEY_WORKOUT_DATE, KEY_WORKOUT_ACTIVITY_TYPE, KEY_WORKOUT_TYPE, KEY_WORKOUT_DURATION, KEY_WORKOUT_DISTANCE, KEY_WORKOUT_SPEED, KEY_WORKOUT_PACE, KEY_WORKOUT_CALORIES, KEY_WORKOUT_ELEVATION_GAIN, KEY_WORKOUT_ELEVATION_LOSS, KEY_WORKOUT_HEART_RATE, KEY_WORKOUT_HEART_RATE_MAX, KEY_WORKOUT_WEATHER_ICON_URL, KEY_WORKOUT_WEATHER_DESCRIPTION, KEY_WORKOUT_WEATHER_TEMPERATURE, KEY_WORKOUT_WEATHER_HUMIDITY, KEY_WORKOUT_NAME }, KEY_ROWID + "=" + rowId, null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
    }
    return mCursor;
  }

  public boolean deleteWorkout (long rowId) {
    // get database table name
    Cursor table = database.query(DATABASE_WORKOUT_TABLE, new String[] { KEY_ROWID, KEY_WORKOUT_ROUTE_NAME, KEY_WORKOUT_INFO_NAME }, KEY_ROWID + "=" + rowId, null, null, null, null);

    if (table != null) {
      table.moveToFirst();

      // clear route table
      database.execSQL("DROP TABLE IF EXISTS " + table.getString(1));

      // clear information table
      database.execSQL("DROP TABLE IF EXISTS " + table.getString(2));
      table.close();
    }

    // delete workout entry
    return database.delete(DATABASE_WORKOUT_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
  }

  public long getActivityTotalDuration (String activityType) {
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { "SUM("+KEY_WORKOUT_DURATION+")" }, KEY_WORKOUT_ACTIVITY_TYPE+"=?", new String[] { String.valueOf(activityType) }, null, null, null);
    mCursor.moveToFirst();
    long duration = mCursor.getLong(0);
    mCursor.close();
    return duration;    
  }

  public float getActivityTotalDistance (String activityType) {
    Cursor mCursor = database.query(DATABASE_WORKOUT_TABLE, new String[] { "SUM("+KEY_WORKOUT_DISTANCE+")" }, KEY_WORKOUT_ACTIVITY_TYPE+"=?", new String[] { String.valueOf(activityType) }, null, null, null);
    mCursor.moveToFirst();
    float distance = mCursor.getFloat(0);
    mCursor.close();
    return distance;    
  }

}
