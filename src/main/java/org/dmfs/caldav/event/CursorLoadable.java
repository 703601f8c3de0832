package org.dmfs.caldav.event;

import android.database.Cursor;


/**
 * An event that loads itself and its alarms from calendar provider rows.
 */
public interface CursorLoadable
{
	public void load(Cursor cursor);


	public void readValues(Cursor cursor);


	/**
	 * Called once per reminder row, with the cursor positioned on it.
	 */
	public void addAlarm(Cursor cursor);
}
