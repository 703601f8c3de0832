package org.dmfs.caldav.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;


/**
 * Writes the attendee rows of one event.
 */
public final class AttendeeWriter
{
	private final CalendarAccessor accessor;
	private final long eventId;


	AttendeeWriter(CalendarAccessor accessor, long eventId)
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


	/**
	 * Adds the row as sync adapter, linked by the event's id, and returns the new row's id parsed
	 * from the URI the provider returns.
	 */
	long insert(String email, String name, int status)
	{
		ContentValues values = new ContentValues();
		values.put(Attendees.EVENT_ID, eventId);
		values.put(Attendees.ATTENDEE_EMAIL, email);
		values.put(Attendees.ATTENDEE_NAME, name);
		values.put(Attendees.ATTENDEE_STATUS, status);
		return ContentUris.parseId(accessor.resolver.insert(accessor.asSyncAdapter(Attendees.CONTENT_URI), values));
	}


	/**
	 * Deletes by attendee row id, not by event.
	 */
	void delete(long id)
	{
		accessor.resolver.delete(accessor.asSyncAdapter(ContentUris.withAppendedId(Attendees.CONTENT_URI, id)), null, null);
	}
}
