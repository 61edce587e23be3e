// Stand-in for the device's calendar provider (content://com.android.calendar, a host service):
// a plain provider with the calendars and events tables the app reads and writes, kept in an
// in-memory SQLite database. Tests register it under the authority com.android.calendar.
package com.selvador.android.stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	private static final String[] TABLES = { "calendars", "events" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "calendars", 0);
		MATCHER.addURI(AUTHORITY, "events", 1);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars(_id integer primary key autoincrement, calendar_displayName text)");
		db.execSQL("create table events(_id integer primary key autoincrement, calendar_id integer, title text,"
				+ " dtstart integer, dtend integer, allDay integer, eventTimezone text, eventLocation text,"
				+ " description text, hasAlarm integer, visibility integer)");
		return true;
	}

	private String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + table(uri);
	}
}
