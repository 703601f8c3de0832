/*
 * Models one calendar event as a sync collection whose children are CalendarEventEntity instances,
 * built either from a calendar provider row or from a remote SyncElement. The Cursor path runs
 * loadFromCursor to decode the source and compute a status, then asks the EventStore to load
 * instances and exceptions, which come back through add. The remote path runs apply, which marks
 * existing instances deleted and wraps each incoming child. All methods share the instances list
 * and masterInstance, and getCallbacks loads instances lazily. The source serves as both ETag and
 * key, and the title as both name and href.
 */
package org.dmfs.caldav.event;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import android.provider.CalendarContract.Events;

import external.android.provider.CalendarProvider;
import external.android.provider.EventColumns;
import org.dmfs.log.DebugLog;
import org.dmfs.callback.Session;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.CollectionElement;
import org.dmfs.sync.element.typed.ContainerElement;

public final class EventEntity implements EventContainer, CollectionElement, Session
{
	private EventStore store = null;
	/**
	 * Holds only CalendarEventEntity objects, since every loop here casts its entries to that
	 * type.
	 */
	private ArrayList instances = new ArrayList();
	private int status;
	private long rowId = -1;
	private boolean dirty = false;
	private boolean removed = false;
	private boolean instancesLoaded = false;
	private CalendarEventEntity masterInstance = null;
	private String source;
	private String title;


	public EventEntity(Cursor cursor, EventStore store)
	{
		this.store = store;
		loadFromCursor(cursor);
		// Instances are loaded right away unless the status is 1; otherwise getCallbacks loads
		// them on first use.
		if (status != 1)
		{
			DebugLog.info("org.dmfs.calendar.CalendarEntity", "loading event data for " + source);
			loadInstances();
		}
	}


	public EventEntity(SyncElement element, EventStore store) throws IOException
	{
		if (!(element instanceof CollectionElement))
		{
			throw new IOException("incompatible syncClass");
		}
		// Entities built from remote data keep rowId at -1, so loadInstances returns early for
		// them.
		status = 6;
		source = element.getETag();
		title = element.getName();
		this.store = store;
		apply(element);
	}


	private void loadInstances()
	{
		if (instancesLoaded)
		{
			return;
		}
		if (rowId == -1)
		{
			return;
		}
		// The flag follows the store's result, so a failed load leaves it false and the next
		// getCallbacks call retries.
		instancesLoaded = store.loadInstances(rowId, this);
		if (TextUtils.isEmpty(source))
		{
			return;
		}
		// The source is re-encoded with the same URL-safe, no-wrap flags that loadFromCursor uses
		// to decode _sync_id, so the exception key matches the stored form.
		store.loadExceptions(Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP), this);
		// The exdate pass needs a master to attach dates to, and it is skipped when the SDK level
		// is 10 or lower.
		if (masterInstance == null || Build.VERSION.SDK_INT <= 10)
		{
			return;
		}
		// cancelled instances are removed and added as exdates to the master event
		Iterator element = instances.iterator();
		while (element.hasNext())
		{
			ContainerElement instance = (ContainerElement) element.next();
			if (!(instance instanceof CalendarEventEntity))
			{
				continue;
			}
			Time exdate = ((CalendarEventEntity) instance).getRecurrenceIdOrNull();
			if (exdate == null)
			{
				continue;
			}
			try
			{
				DebugLog.debug("org.dmfs.calendar.CalendarEntity", "removing cancelled instance " + instance.getETag());
				((CalendarEventEntity) instance).markDeleted();
				((CalendarEventEntity) instance).markRemoved();
				masterInstance.addExdate(exdate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public final String getName()
	{
		return title;
	}


	@Override
	public final void add(Cursor cursor)
	{
		CalendarEventEntity event = new CalendarEventEntity(cursor, store);
		// Only a non-collection instance becomes the master; if several rows qualify, the last one
		// added wins.
		if (!event.isCollection())
		{
			masterInstance = event;
		}
		instances.add(event);
	}


	@Override
	public final void put(String source, String title) throws IOException
	{
		// Matching title and source skip the update entirely.
		if (TextUtils.equals(this.title, title) && TextUtils.equals(this.source, source))
		{
			return;
		}
		this.title = title;
		this.source = source;
		// New values are pushed into every instance so that they match the container.
		Iterator element = instances.iterator();
		while (element.hasNext())
		{
			((CalendarEventEntity) element.next()).put(source, title);
		}
	}


	@Override
	public final void setItems(List items)
	{
	}


	@Override
	public final void apply(SyncElement newData) throws IOException
	{
		if (!(newData instanceof CollectionElement))
		{
			throw new IOException("incompatible syncclass");
		}
		CollectionElement ce = (CollectionElement) newData;

		// Existing instances are marked deleted before the new children are wrapped; they stay in
		// the list, and only the wrapped ones are fresh.
		Iterator delIter = instances.iterator();
		while (delIter.hasNext())
		{
			CalendarEventEntity del = (CalendarEventEntity) delIter.next();
			del.markDeleted();
		}

		Iterator children = ce.getChildren().iterator();
		while (children.hasNext())
		{
			wrap((SyncElement) children.next());
		}
		source = ce.getETag();
		title = ce.getName();
		dirty = true;
	}


	@Override
	public final boolean hasFlag(int flag)
	{
		// This is true only when flag has no bits besides 2, e.g. 2 or 0 gives true and 3 gives
		// false.
		return (flag & 2) == flag;
	}


	public final void remove()
	{
		removed = true;
		// getCallbacks loads instances first if needed, so loaded instances are marked too.
		for (SyncElement element : getCallbacks())
		{
			((CalendarEventEntity) element).markDeleted();
		}
		DebugLog.info("org.dmfs.calendar.CalendarEntity", "removing event " + source);
	}


	@Override
	public final void loadFromCursor(Cursor cursor)
	{
		int iDeleted = 0;
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		int sidIndex = cursor.getColumnIndex("_sync_id");
		String sid = cursor.getString(sidIndex);
		boolean needsSave = false;
		if (TextUtils.isEmpty(sid))
		{
			// If the row has no _sync_id, ORIGINAL_SYNC_ID is used instead, and a non-empty value
			// sets needsSave, which keeps a deleted row out of status 4.
			sid = cursor.getString(cursor.getColumnIndex(Events.ORIGINAL_SYNC_ID));
			if (!TextUtils.isEmpty(sid))
			{
				needsSave = true;
			}
			if (needsSave)
			{
				DebugLog.info("org.dmfs.calendar.CalendarEntity", "loading source from exception");
			}
		}
		if (!TextUtils.isEmpty(sid))
		{
			try
			{
				// A decoded source must start with "http"; otherwise, or on a decoding error,
				// source becomes null, which leads to status 2 below.
				source = new String(Base64.decode(sid, Base64.URL_SAFE | Base64.NO_WRAP));
				if (!source.startsWith("http"))
				{
					DebugLog.warn("org.dmfs.calendar.CalendarEntity", "illegal source '" + source + "' in calendar " +
						cursor.getLong(cursor.getColumnIndex("calendar_id")) + " - assuming new event");
					source = null;
				}
			}
			catch (Exception e)
			{
				DebugLog.warn("org.dmfs.calendar.CalendarEntity", "illegal base-64 '" + sid + "' in calendar " +
					cursor.getLong(cursor.getColumnIndex("calendar_id")) + " - assuming new event");
				source = null;
			}
		}
		// the name is the digest of the feed data the event was last written from
		title = cursor.getString(cursor.getColumnIndex(EventColumns.SYNC_UID));
		if (!CalendarProvider.LEGACY)
		{
			iDeleted = cursor.getInt(cursor.getColumnIndex("deleted"));
		}
		int isException = cursor.getInt(cursor.getColumnIndex(Events.DIRTY));
		boolean isDeleted = iDeleted != 0;
		// In LEGACY mode the deleted column is never read and isChild is forced to false.
		boolean isChild = isException != 0 && !isDeleted;
		final int newStatus;
		if (CalendarProvider.LEGACY)
		{
			isChild = false;
		}
		// Checks run in this order: deleted, missing source, child flag, then store.isModified on
		// the raw sid. For example, a row with a valid source, DIRTY 0, deleted 0 and no
		// modification gets status 1.
		if (isDeleted && !needsSave)
		{
			newStatus = 4;
		}
		else if (TextUtils.isEmpty(source))
		{
			newStatus = 2;
		}
		else if (isChild)
		{
			newStatus = 3;
		}
		else if (store.isModified(sid))
		{
			newStatus = 3;
		}
		else
		{
			newStatus = 1;
		}

		status = newStatus;
	}


	@Override
	public final boolean supports(int flag)
	{
		// This is true only for flags made of bits 1 and 8, e.g. 9 and 1 give true, 2 gives false.
		return (flag & 9) == flag;
	}


	@Override
	public final boolean isNewerThan(SyncElement element)
	{
		// The cast runs only after isEquivalentTo has confirmed a CollectionElement.
		return status == 1 &&
			isEquivalentTo(element)
			&& TextUtils.equals(title, ((CollectionElement) element).getName());
	}


	@Override
	public final boolean advance()
	{
		// A removed entity advances all instances, clears both flags and reports true whatever the
		// instances return.
		if (removed)
		{
			Iterator element = instances.iterator();
			while (element.hasNext())
			{
				((CalendarEventEntity) element.next()).advance();
			}
			dirty = false;
			removed = false;
			return true;
		}
		boolean result = false;
		Iterator element = instances.iterator();
		while (element.hasNext())
		{
			// The non-short-circuit |= makes every instance advance; an empty list yields false.
			result |= ((CalendarEventEntity) element.next()).advance();
		}
		return result;
	}


	@Override
	public final boolean isEquivalentTo(SyncElement element)
	{
		return element instanceof CollectionElement && TextUtils.equals(source, element.getETag());
	}


	@Override
	public final String getHref()
	{
		return title;
	}


	@Override
	public final SyncElement wrap(SyncElement child) throws IOException
	{
		// Non-container children are dropped and null is returned.
		if (child instanceof ContainerElement)
		{
			child = new CalendarEventEntity(child, store);
			instances.add(child);
			return child;
		}
		return null;
	}


	@Override
	public final String getETag()
	{
		return source;
	}


	@Override
	public final SyncElement unwrap(SyncElement element)
	{
		// This is a linear search that returns the first equivalent instance, or null.
		Iterator children = instances.iterator();
		SyncElement child;
		while (children.hasNext())
		{
			child = (SyncElement) children.next();
			if (child.isEquivalentTo(element))
			{
				return child;
			}
		}
		return null;
	}


	@Override
	public final int getVersion()
	{
		return status;
	}


	@Override
	public final void register(SyncElement child)
	{
		// Only children already held are marked deleted.
		if (instances.contains(child))
		{
			((CalendarEventEntity) child).markDeleted();
		}
	}


	@Override
	public final boolean isDeleted()
	{
		return false;
	}


	@Override
	public final SyncElement[] getCallbacks()
	{
		if (!instancesLoaded)
		{
			loadInstances();
		}
		return (SyncElement[]) instances.toArray(new CalendarEventEntity[instances.size()]);
	}


	@Override
	public final String getKey()
	{
		return source;
	}


	@Override
	public final Set getChildren()
	{
		// The copy shields the list from callers, and entries that are equal collapse into one.
		return new HashSet(instances);
	}
}
