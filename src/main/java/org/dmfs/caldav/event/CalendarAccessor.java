package org.dmfs.caldav.event;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.batch.BatchOperations;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;


/**
 * Reads and changes the calendars of one account in Android's calendar provider, as its sync adapter. Changes are batched and applied by
 * {@link #commit()}. A calendar's subscription URL is kept in its _sync_id, its sync token in cal_sync1 and its category in cal_sync2.
 */
public final class CalendarAccessor
{
	/**
	 * Column order must match the indices read in query: 3 is cal_sync2 (category), 4 is cal_sync1
	 * (sync token).
	 */
	private static final String[] PROJECTION = { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars._SYNC_ID, Calendars.CAL_SYNC2,
		Calendars.CAL_SYNC1, Calendars.CALENDAR_COLOR, Calendars.SYNC_EVENTS };

	final ContentResolver resolver;
	final String accountName;
	final String accountType;
	private final BatchOperations batch;


	public CalendarAccessor(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		this.batch = new BatchOperations(resolver, CalendarContract.AUTHORITY);
	}


	/**
	 * Returns the given URI with the parameters that make the calendar provider accept changes of a sync adapter for this account.
	 */
	Uri asSyncAdapter(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}


	/**
	 * The selection is appended right after the account filter, so it must be empty or start with
	 * " and "; args fill its placeholders in order.
	 */
	private List<CalendarRecord> query(String selection, String... args)
	{
		List<CalendarRecord> result = new ArrayList<CalendarRecord>();
		// Account name and type take the first two slots, so one extra arg gives an array of
		// three.
		String[] selectionArgs = new String[args.length + 2];
		selectionArgs[0] = accountName;
		selectionArgs[1] = accountType;
		System.arraycopy(args, 0, selectionArgs, 2, args.length);
		Cursor c = resolver.query(asSyncAdapter(Calendars.CONTENT_URI), PROJECTION, Calendars.ACCOUNT_NAME + "=? and " + Calendars.ACCOUNT_TYPE + "=?"
			+ selection, selectionArgs, null);
		try
		{
			while (c.moveToNext())
			{
				CalendarRecord record = new CalendarRecord();
				record.id = c.getLong(0);
				record.name = c.getString(1);
				record.url = c.getString(2);
				record.category = c.getString(3);
				record.syncToken = c.getString(4);
				record.color = c.getInt(5);
				// Any positive value counts as enabled.
				record.syncEnabled = c.getInt(6) > 0;
				result.add(record);
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}


	/**
	 * Looks the calendar up by _sync_id; returns the first match, or null when there is none.
	 */
	public CalendarRecord findCalendar(String url)
	{
		List<CalendarRecord> calendars = query(" and " + Calendars._SYNC_ID + "=?", url);
		return calendars.isEmpty() ? null : calendars.get(0);
	}


	public List<CalendarRecord> getCalendars()
	{
		return query("");
	}


	/**
	 * Only queued; nothing is written before commit. A new calendar starts visible and read-only,
	 * and its name column also holds the URL.
	 */
	public void addCalendar(String name, String url, int color, boolean syncEnabled, String category)
	{
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, accountName);
		values.put(Calendars.ACCOUNT_TYPE, accountType);
		values.put(Calendars.OWNER_ACCOUNT, accountName);
		values.put(Calendars.NAME, url);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars._SYNC_ID, url);
		values.put(Calendars.CALENDAR_COLOR, color);
		values.put(Calendars.CAL_SYNC2, category);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		values.put(Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0);
		values.put(Calendars.VISIBLE, 1);
		batch.add(ContentProviderOperation.newInsert(asSyncAdapter(Calendars.CONTENT_URI)).withValues(values).build());
	}


	public void deleteCalendar(long id)
	{
		batch.add(ContentProviderOperation.newDelete(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, id))).build());
	}


	/**
	 * Each call queues its own one-column update, so changing several columns of a calendar adds
	 * several operations to the batch.
	 */
	private void update(long id, String column, Object value)
	{
		batch.add(ContentProviderOperation.newUpdate(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, id))).withValue(column, value)
			.build());
	}


	public void updateName(long id, String name)
	{
		update(id, Calendars.CALENDAR_DISPLAY_NAME, name);
	}


	public void updateCategory(long id, String category)
	{
		update(id, Calendars.CAL_SYNC2, category);
	}


	public void updateColor(long id, int color)
	{
		update(id, Calendars.CALENDAR_COLOR, color);
	}


	public void updateSyncEnabled(long id, boolean syncEnabled)
	{
		update(id, Calendars.SYNC_EVENTS, syncEnabled ? 1 : 0);
	}


	/**
	 * Stores the sync token; an empty token makes the next sync a full one.
	 */
	public void resetSyncState(long id, String syncToken)
	{
		update(id, Calendars.CAL_SYNC1, syncToken);
	}


	/**
	 * Lets the user change the calendar's events or makes them read-only.
	 */
	public void setWritable(long id, boolean writable)
	{
		update(id, Calendars.CALENDAR_ACCESS_LEVEL, writable ? Calendars.CAL_ACCESS_OWNER : Calendars.CAL_ACCESS_READ);
	}


	/**
	 * Throws if the calendar provider can't read its attendees table.
	 */
	public void checkAttendees()
	{
		// EVENT_ID=-1 matches no row, so this only checks that the table can be queried.
		resolver.query(asSyncAdapter(CalendarContract.Attendees.CONTENT_URI), null, CalendarContract.Attendees.EVENT_ID + "=-1", null, null).close();
	}


	/**
	 * Leaves the attendees out of the sync; the caller turns off SyncConfig.syncAttendees.
	 */
	public void disableAttendees()
	{
	}


	/**
	 * Returns whether the calendar has events the user changed.
	 */
	public boolean isDirty(long id)
	{
		// Counts the calendar's events with DIRTY=1.
		Cursor c = resolver.query(asSyncAdapter(CalendarContract.Events.CONTENT_URI), new String[] { CalendarContract.Events._ID },
			CalendarContract.Events.CALENDAR_ID + "=? and " + CalendarContract.Events.DIRTY + "=1", new String[] { Long.toString(id) }, null);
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
	 * Applies the changes made to the calendars after a sync.
	 */
	public void finishCalendar()
	{
		commit();
	}


	/**
	 * Nothing queued by the methods above reaches the provider before this runs.
	 */
	public boolean commit()
	{
		return batch.execute();
	}
}
