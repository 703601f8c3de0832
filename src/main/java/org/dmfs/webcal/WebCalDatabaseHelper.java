/*
 * Creates and upgrades the SQLite database that holds one row per webcal URI. Each row stores the
 * data file, etag, download and HEAD times, expiry, refresh rate and the managed flag.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class WebCalDatabaseHelper extends SQLiteOpenHelper
{
    WebCalDatabaseHelper(Context context)
    {
        // Raising the version number makes Android run onUpgrade on existing databases.
        super(context, "WebCalDatabase.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE webcals ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_name TEXT,account_type TEXT,uri TEXT,data_file TEXT,display_name TEXT,data_file_etag TEXT,last_download INTEGER,last_head INTEGER,expiry_time INTEGER,refresh_rate INTEGER,managed INTEGER);");
        database.execSQL("CREATE UNIQUE INDEX URL_INDEX ON webcals ( uri )");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Version 1 tables lack only the managed column, while new databases get it from onCreate.
        if (oldVersion < 2)
        {
            database.execSQL("alter table webcals add column managed INTEGER;");
        }
    }
}
