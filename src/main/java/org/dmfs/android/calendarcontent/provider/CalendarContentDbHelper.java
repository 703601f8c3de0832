/*
 * Creates and migrates the local SQLite schema: content items, their sections and the ordered
 * sub-items that link sections to items, subscribed calendars with their options, and icons.
 * onCreate builds the current schema in one go, while onUpgrade runs each step whose threshold is
 * above oldVersion, in ascending order. Both paths end with the same two views, which join
 * subscribed calendars and sub-items to content items.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local Database Helper
 * 
 */
public final class CalendarContentDbHelper extends SQLiteOpenHelper
{
	/**
	 * The database name file.
	 */
	public final static String DATABASE_NAME = "org.dmfs.calendarcontent.db";
	/**
	 * The current Database Version.
	 */
	public final static int DATABASE_VERSION = 21;


	public CalendarContentDbHelper(Context context)
	{
		// The null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		// icon_id defaults to -1, and its foreign key names icons before that table exists, which
		// SQLite accepts because it resolves such references only when they are used.
		db.execSQL("CREATE TABLE content_items(" + "_id INTEGER PRIMARY KEY, api_id INTEGER, " + "title TEXT NOT NULL, locale TEXT NOT NULL, "
			+ "atime INTEGER, last_download_time INTEGER, " + "last_fail_time INTEGER, description TEXT, " + "etag TEXT, url TEXT, "
			+ "type TEXT NOT NULL, icon_id INTEGER DEFAULT -1, subtitle TEXT, season TEXT," + " sport TEXT, country TEXT, "
			+ "starred INTEGER DEFAULT 0, category TEXT" + " , FOREIGN KEY(icon_id) REFERENCES icons(_id))");

		// The UNIQUE constraint allows one section per position within a content item, so
		// inserting a second section at the same position of the same item fails.
		db.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INTEGER NOT NULL,"
			+ " parent_item INTEGER NOT NULL, section_description TEXT, FOREIGN KEY (parent_item) REFERENCES content_items(_id),"
			+ " UNIQUE (parent_item, position))");

		// Each row places a content item (wcitem_id) at a position inside a section, so one item
		// can appear in several sections.
		db.execSQL("CREATE TABLE subitem(_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, wcitem_id INTEGER NOT NULL,"
			+ " position INTEGER NOT NULL, FOREIGN KEY(section_id) REFERENCES sections(_id), FOREIGN KEY(wcitem_id) REFERENCES content_items(_id))");

		db.execSQL("CREATE TABLE subscribed_calendars ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_item_id INTEGER, last_sync INTEGER, "
			+ "interval INTEGER, calendar_color INTEGER, calendar_name TEXT, alarm TEXT,calendar_enabled INTEGER,sync_enabled INTEGER);");

		db.execSQL("CREATE TABLE subscribed_calendar_options ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,calendar_id INTEGER,option_id INTEGER,option_value TEXT);");

		db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");

		// The left join keeps every subscription even if its content item row is missing; the item
		// columns are null then.
		db.execSQL("create view subscribed_calendars_view as select * "
			+ " from subscribed_calendars left join content_items on ( content_items._id = subscribed_calendars.calendar_item_id)");

		// Content items that belong to no section still appear once with null subitem columns, and
		// an item in several sections appears once per subitem row.
		db.execSQL("create view subitem_view as select * "
			+ " from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");

		// At most one subscription per content item, so inserting a second subscription for the
		// same calendar_item_id fails.
		db.execSQL("CREATE UNIQUE INDEX SUBSCRIBED_CALENDARS_INDEX ON subscribed_calendars ( calendar_item_id )");
		db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");

	}


	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The blocks have no else, so they accumulate: an oldVersion of 15 runs the <16, <17, <18
		// and <21 blocks, in that order.
		if (oldVersion < 11)
		{
			db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		}

		if (oldVersion < 12)
		{
			db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");
			// ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column.
			db.execSQL("alter table content_items add column icon_id integer;");
		}

		if (oldVersion < 13)
		{
			db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
		}

		if (oldVersion < 14)
		{
			db.execSQL("alter table sections add column section_description text;");
		}

		if (oldVersion < 16)
		{
			db.execSQL("alter table content_items add column category text;");
		}

		if (oldVersion < 17)
		{
			db.execSQL("alter table content_items add column subtitle text;");
			db.execSQL("alter table content_items add column season text;");
			db.execSQL("alter table content_items add column sport text;");
			// Rows that existed before this step get NULL for starred rather than a value.
			db.execSQL("alter table content_items add column starred integer;");
		}

		if (oldVersion < 18)
		{
			db.execSQL("alter table content_items add column country text;");
		}

		if (oldVersion < 21)
		{
			db.execSQL("drop view content_item_view");
			db.execSQL("drop table product_ids");

			db.execSQL("drop view subscribed_calendars_view");
			db.execSQL("drop view subitem_view");

			// The views are recreated with the same definitions as in onCreate, so upgraded and
			// fresh databases end up with identical views.
			db.execSQL("create view subscribed_calendars_view as select * "
				+ " from subscribed_calendars left join content_items on ( content_items._id = subscribed_calendars.calendar_item_id)");
			db.execSQL("create view subitem_view as select * "
				+ " from content_items left join subitem on ( content_items._id = subitem.wcitem_id)");

		}

	}
}
