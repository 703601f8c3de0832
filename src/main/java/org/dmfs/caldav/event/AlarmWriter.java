package org.dmfs.caldav.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract.Reminders;


/**
 * Writes the reminder rows of one event.
 */
public final class AlarmWriter
{
	private final CalendarAccessor accessor;
	private final long eventId;


	/**
	 * Bound to one event: every inserted row is linked to eventId.
	 */
	AlarmWriter(CalendarAccessor accessor, long eventId)
	{
		this.accessor = accessor;
		this.eventId = eventId;
	}


	/**
	 * Takes the sync id of the event a new row belongs to; rows are linked by the event's id, so it isn't needed here.
	 */
	public void setSyncId(String syncId)
	{
	}


	long insert(int minutes, int method)
	{
		ContentValues values = new ContentValues();
		values.put(Reminders.EVENT_ID, eventId);
		values.put(Reminders.MINUTES, minutes);
		values.put(Reminders.METHOD, method);
		// Writes as the sync adapter. parseId reads the new row id from the returned URI.
		return ContentUris.parseId(accessor.resolver.insert(accessor.asSyncAdapter(Reminders.CONTENT_URI), values));
	}


	void delete(long id)
	{
		// Deletes by row id alone and does not check the event id.
		accessor.resolver.delete(accessor.asSyncAdapter(ContentUris.withAppendedId(Reminders.CONTENT_URI, id)), null, null);
	}
}
