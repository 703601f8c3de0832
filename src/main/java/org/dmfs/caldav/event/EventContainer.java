package org.dmfs.caldav.event;

import android.database.Cursor;


/**
 * An event with its instances: the master row and the rows of its exceptions.
 */
public interface EventContainer
{
	/**
	 * Called once per row, with the cursor positioned on that row.
	 */
	public void add(Cursor cursor);


	public void loadFromCursor(Cursor cursor);
}
