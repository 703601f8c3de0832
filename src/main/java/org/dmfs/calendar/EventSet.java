/*
 * Presents one Android calendar's events as sync elements. getCallbacks loads, once and lazily,
 * each event row of the calendar whose original sync id is null, and wraps each row in an
 * EventEntity backed by one shared EventStore. The cached list then serves ETag lookups in unwrap,
 * gains new entities in wrap and is walked by advance. The list is never reloaded, so rows
 * inserted other than through wrap after the first load are not seen.
 */
package org.dmfs.calendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.caldav.event.CalendarAccessor;
import org.dmfs.caldav.event.EventEntity;
import org.dmfs.caldav.event.EventStore;
import org.dmfs.callback.Session;
import org.dmfs.sync.element.SyncElement;

import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;


/**
 * The events of one Android calendar as the target of a sync: one {@link EventEntity} per event (its exceptions live inside it).
 */
public final class EventSet implements Session
{
	private final EventStore store;
	private final long calendarId;
	/**
	 * Null until the first getCallbacks call; after that it holds the loaded entities plus those
	 * added by wrap.
	 */
	private List<EventEntity> entities;


	public EventSet(CalendarAccessor accessor, long calendarId)
	{
		this.store = new EventStore(accessor, calendarId);
		this.calendarId = calendarId;
	}


	@Override
	public SyncElement[] getCallbacks()
	{
		if (entities == null)
		{
			entities = new ArrayList<EventEntity>();
			// masters and single events; exceptions are loaded by their master
			Cursor c = store.query(Events.CONTENT_URI, Events.CALENDAR_ID + "=? and " + Events.ORIGINAL_SYNC_ID + " is null", Long.toString(calendarId));
			// The cursor is closed in finally, even when an EventEntity constructor throws halfway
			// through the rows.
			try
			{
				while (c.moveToNext())
				{
					entities.add(new EventEntity(c, store));
				}
			}
			finally
			{
				c.close();
			}
		}
		return entities.toArray(new SyncElement[entities.size()]);
	}


	@Override
	public SyncElement wrap(SyncElement element) throws IOException
	{
		EventEntity entity = new EventEntity(element, store);
		// Loads the list first, so entities is not null here and the new entity joins the rows
		// already in the calendar.
		getCallbacks();
		entities.add(entity);
		return entity;
	}


	@Override
	public SyncElement unwrap(SyncElement element)
	{
		for (SyncElement entity : getCallbacks())
		{
			// An empty or null ETag never matches, so two elements that both lack an ETag are not
			// paired.
			if (!TextUtils.isEmpty(entity.getETag()) && entity.getETag().equals(element.getETag()))
			{
				return entity;
			}
		}
		return null;
	}


	@Override
	public void register(SyncElement element)
	{
		// A null element is accepted and nothing happens.
		if (element != null)
		{
			((EventEntity) element).remove();
		}
	}


	@Override
	public boolean advance()
	{
		boolean result = false;
		for (SyncElement entity : getCallbacks())
		{
			// Uses |= rather than ||, so every entity advances even after one has returned true.
			result |= ((EventEntity) entity).advance();
		}
		return result;
	}


	/**
	 * Like the events: it tells new, changed and removed events apart (1) and looks up pairs (8).
	 */
	@Override
	public boolean supports(int flag)
	{
		// Only bits 1 and 8 pass the mask: 9 gives 9 & 9 = 9 and is supported, while 2 gives 0 and
		// is not.
		return (flag & 9) == flag;
	}


	@Override
	public void setItems(List items)
	{
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getKey()
	{
		return Long.toString(calendarId);
	}


	@Override
	public void put(String key, String value)
	{
	}
}
