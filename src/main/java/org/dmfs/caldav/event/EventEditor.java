/*
 * Holds at most one pending operation for a single row in the Events table and applies it on its
 * own batch. update and insert set the Base64 sync id, the digest and a clear dirty flag, then
 * return the builder for more values. clear replaces whatever is pending with a delete. commit
 * sends the operation and, after an insert, keeps the new row's URI.
 */
package org.dmfs.caldav.event;

import java.io.IOException;
import java.util.ArrayList;

import external.android.provider.EventColumns;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Base64;


/**
 * Writes one row of the Events table: an update or insert whose values the caller adds to the returned builder, or a delete, applied by
 * {@link #commit()}. The source URL is stored as URL-safe Base64 in _sync_id (in original_sync_id for an exception).
 */
public final class EventEditor
{
	/** the written row, set by {@link #commit()} */
	public Uri eventUri;
	private final CalendarAccessor accessor;
	private final long calendarId;
	/**
	 * The pending operation, or null when there is none; a later update, insert or clear replaces
	 * it.
	 */
	private ContentProviderOperation.Builder builder;
	/**
	 * Null until update or insert is called.
	 */
	private String syncId;


	EventEditor(CalendarAccessor accessor, long calendarId, long id)
	{
		this.accessor = accessor;
		this.calendarId = calendarId;
		// An id of -1 means there is no row yet, so only insert can be used until commit sets
		// eventUri.
		this.eventUri = id == -1 ? null : ContentUris.withAppendedId(Events.CONTENT_URI, id);
	}


	static String encode(String source)
	{
		// URL_SAFE with NO_WRAP gives a single line using - and _ in place of + and /.
		return Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}


	private ContentProviderOperation.Builder withIds(ContentProviderOperation.Builder builder, String source, String syncUid, boolean exception)
	{
		syncId = encode(source);
		// Setting dirty to 0 stops the provider from reporting this sync write as a local change.
		this.builder = builder.withValue(exception ? EventColumns.ORIGINAL_SYNC_ID : Events._SYNC_ID, syncId).withValue(EventColumns.SYNC_UID, syncUid)
			.withValue(EventColumns.DIRTY, 0);
		return this.builder;
	}


	public ContentProviderOperation.Builder update(String source, String syncUid, boolean exception)
	{
		// Needs eventUri to be set, either from a known id or from an earlier insert that was
		// committed.
		return withIds(ContentProviderOperation.newUpdate(accessor.asSyncAdapter(eventUri)), source, syncUid, exception);
	}


	public ContentProviderOperation.Builder insert(String source, String syncUid, boolean exception)
	{
		return withIds(ContentProviderOperation.newInsert(accessor.asSyncAdapter(Events.CONTENT_URI)).withValue(Events.CALENDAR_ID, calendarId), source,
			syncUid, exception);
	}


	public void clear()
	{
		builder = ContentProviderOperation.newDelete(accessor.asSyncAdapter(eventUri));
	}


	/**
	 * Does nothing when no operation is pending. The builder is cleared before the batch runs, so
	 * an operation that fails isn't sent again. Any failure is rethrown as an IOException.
	 */
	public void commit() throws IOException
	{
		if (builder == null)
		{
			return;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(builder.build());
		builder = null;
		ContentProviderResult[] results;
		try
		{
			results = accessor.resolver.applyBatch(CalendarContract.AUTHORITY, operations);
		}
		catch (Exception e)
		{
			throw new IOException("can't write event " + eventUri, e);
		}
		// Only an insert returns a URI; after an update or delete, eventUri stays as it was. The
		// new URI is built on Events.CONTENT_URI without the sync adapter parameters.
		if (results[0].uri != null)
		{
			eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, ContentUris.parseId(results[0].uri));
		}
	}


	public String getSyncId()
	{
		return syncId;
	}
}
