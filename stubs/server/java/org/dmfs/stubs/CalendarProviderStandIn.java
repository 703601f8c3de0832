/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric lacks: a small SQLite-backed provider with the
 * Calendars, Events, Reminders and Attendees tables and the columns the app reads and writes. Tests and the start register it for that authority.
 */
package org.dmfs.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;


public final class CalendarProviderStandIn extends ContentProvider
{
	private static final String[][] TABLES = {
		{ "calendars", "Calendars", "account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, "
			+ "calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER, visible INTEGER, _sync_id TEXT, cal_sync1 TEXT, cal_sync2 TEXT, "
			+ "cal_sync3 TEXT, dirty INTEGER, canOrganizerRespond INTEGER" },
		{ "events", "Events", "calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, "
			+ "allDay INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, eventStatus INTEGER, "
			+ "accessLevel INTEGER, availability INTEGER, organizer TEXT, hasAlarm INTEGER, hasAttendeeData INTEGER, _sync_id TEXT, sync_data1 TEXT, "
			+ "sync_data2 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, original_sync_id TEXT, original_id INTEGER, "
			+ "originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER" },
		{ "reminders", "Reminders", "event_id INTEGER, minutes INTEGER, method INTEGER" },
		{ "attendees", "Attendees", "event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, "
			+ "attendeeType INTEGER" } };

	private SQLiteDatabase database;


	@Override
	public boolean onCreate()
	{
		// A null name gives an in-memory database, so all rows vanish with the process; Android's
		// calendar provider keeps them in a file.
		database = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				for (String[] table : TABLES)
				{
					db.execSQL("CREATE TABLE " + table[1] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[2] + ")");
				}
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		}.getWritableDatabase();
		return true;
	}


	private static String table(Uri uri)
	{
		for (String[] table : TABLES)
		{
			if (table[0].equals(uri.getPathSegments().get(0)))
			{
				return table[1];
			}
		}
		// Other paths, such as instances, throw here, while Android's provider also serves
		// recurring events expanded into instances.
		throw new IllegalArgumentException("unknown uri " + uri);
	}


	/**
	 * Adds the row id of an item URI to the selection.
	 */
	private static String where(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
		{
			return selection;
		}
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") and " + byId;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = database.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = database.insertOrThrow(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = database.update(table(uri), values, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Rows go at once; Android's provider, unless the caller is a sync adapter, only marks an
		// event deleted and dirty.
		int count = database.delete(table(uri), where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
