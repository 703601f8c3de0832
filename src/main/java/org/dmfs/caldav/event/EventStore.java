/*
 * Reads the rows of one calendar through the sync-adapter URIs of CalendarAccessor, handing each
 * row to the event object that collects it. It also creates EventEditors and reminder and attendee
 * writers bound to the event's row id. Exceptions are found by their original_sync_id, which holds
 * the Base64 sync id that EventEditor writes.
 */
package org.dmfs.caldav.event;

import external.android.provider.EventColumns;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;


/**
 * The events of one calendar in Android's calendar provider: reads the rows of events, their exceptions, reminders and attendees, and gives editors
 * and writers for them.
 */
public final class EventStore
{
	private final CalendarAccessor accessor;
	private final long calendarId;


	public EventStore(CalendarAccessor accessor, long calendarId)
	{
		this.accessor = accessor;
		this.calendarId = calendarId;
	}


	/**
	 * Returns every column with no sort order; the caller must close the cursor.
	 */
	public Cursor query(Uri uri, String selection, String... args)
	{
		return accessor.resolver.query(accessor.asSyncAdapter(uri), null, selection, args, null);
	}


	/**
	 * Returns whether an exception of the event with the given sync id was changed locally.
	 */
	public boolean isModified(String syncId)
	{
		// The sync id must be in its encoded form, as EventEditor.getSyncId gives it.
		Cursor c = query(Events.CONTENT_URI, Events.CALENDAR_ID + "=? and " + EventColumns.ORIGINAL_SYNC_ID + "=? and " + EventColumns.DIRTY + "=1",
			Long.toString(calendarId), syncId);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * The URI names a single row, so at most one row reaches the container. true is returned
	 * whenever the query doesn't throw.
	 */
	public boolean loadInstances(long rowId, EventContainer container)
	{
		Cursor c = query(ContentUris.withAppendedId(Events.CONTENT_URI, rowId), null);
		try
		{
			while (c.moveToNext())
			{
				container.add(c);
			}
			return true;
		}
		finally
		{
			c.close();
		}
	}


	public void loadExceptions(String syncId, EventContainer container)
	{
		// Only rows of this calendar are read, so the same sync id in another calendar isn't
		// matched.
		Cursor c = query(Events.CONTENT_URI, Events.CALENDAR_ID + "=? and " + EventColumns.ORIGINAL_SYNC_ID + "=?", Long.toString(calendarId), syncId);
		try
		{
			while (c.moveToNext())
			{
				container.add(c);
			}
		}
		finally
		{
			c.close();
		}
	}


	public EventEditor editorById(long id)
	{
		return new EventEditor(accessor, calendarId, id);
	}


	/**
	 * The editor has no row, so insert must come before update or clear.
	 */
	public EventEditor editorBySource(String source)
	{
		return new EventEditor(accessor, calendarId, -1);
	}


	private static long eventId(long localId, Uri eventUri)
	{
		// localId is -1 for an event that was just inserted, and its id is then read from the URI:
		// ".../events/42" gives 42.
		return localId != -1 ? localId : ContentUris.parseId(eventUri);
	}


	public AlarmWriter alarmWriter(long localId, Uri eventUri)
	{
		return new AlarmWriter(accessor, eventId(localId, eventUri));
	}


	public AttendeeWriter attendeeWriter(long localId, Uri eventUri)
	{
		return new AttendeeWriter(accessor, eventId(localId, eventUri));
	}


	public void readAlarms(long eventId, CursorLoadable event)
	{
		// Each reminder row is passed to addAlarm while the cursor points at it.
		Cursor c = query(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", Long.toString(eventId));
		try
		{
			while (c.moveToNext())
			{
				event.addAlarm(c);
			}
		}
		finally
		{
			c.close();
		}
	}


	public void readAttendees(long eventId, CursorExtendable event)
	{
		// Each attendee row is passed to addAttendee while the cursor points at it.
		Cursor c = query(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=?", Long.toString(eventId));
		try
		{
			while (c.moveToNext())
			{
				event.addAttendee(c);
			}
		}
		finally
		{
			c.close();
		}
	}
}
