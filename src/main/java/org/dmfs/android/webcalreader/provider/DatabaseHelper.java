/*
 * Builds the SQLite schema at version 1: webcalurls holds one row per feed url, which must be
 * unique, and events rows point to it through calendar_id. Triggers turn webcalurls into a cache
 * that lasts 10 minutes.
 */
package org.dmfs.android.webcalreader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper
{
	public DatabaseHelper(Context context)
	{
		// A null name gives an in-memory database, so all cached data is lost when the process
		// ends.
		super(context, null, null, 1);
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(
			"CREATE TABLE webcalurls ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"url TEXT, " +
				"atime INTEGER, " +
				"name TEXT, " +
				"color INTEGER, " +
				"refresh_rate INTEGER, " +
				"error_msg TEXT" +
				");"
			);
		db.execSQL("CREATE TABLE events ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"calendar_id INTEGER, " +
			"dtstart INTEGER, " +
			"dtend INTEGER, " +
			"is_allday INTEGER, " +
			"title TEXT," +
			"description TEXT," +
			"location TEXT," +
			"uid TEXT," + // uid is currently not used
			"timezone TEXT" +
			");");
		db.execSQL("CREATE UNIQUE INDEX WEBCALURLS_INDEX ON webcalurls " +
			"( url )");

		db.execSQL("CREATE INDEX CALENDAR_ID ON events " +
			"( calendar_id )");

		// Removing a feed row also removes its events, so expiry drops both.
		db.execSQL("CREATE TRIGGER events_cleanup_trigger AFTER DELETE ON webcalurls BEGIN " + " DELETE FROM events WHERE calendar_id= old._id;" + " END;");

		// atime is in seconds, so each insert removes rows idle for more than 600 s; at now=10000,
		// atime 9399 is removed.
		db.execSQL("CREATE TRIGGER cache_cleanup_trigger AFTER INSERT ON webcalurls BEGIN " + " DELETE FROM webcalurls WHERE atime< strftime('%s','now') - 600;"
			+ " END;");
		db.execSQL("CREATE TRIGGER cache_cleanup_trigger2 AFTER UPDATE ON webcalurls BEGIN " + " DELETE FROM webcalurls WHERE atime< strftime('%s','now') - 600;"
			+ " END;");

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

}
