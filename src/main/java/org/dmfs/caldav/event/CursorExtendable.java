package org.dmfs.caldav.event;

import android.database.Cursor;


/**
 * An event that takes attendee rows.
 */
public interface CursorExtendable
{
	/**
	 * Called once per attendee row, with the cursor positioned on it.
	 */
	public void addAttendee(Cursor cursor);
}
