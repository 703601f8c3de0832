/*
 * Stands for one reminder of an event during sync, whether read from a provider row, built from a
 * feed element, or used as a placeholder. Flags record what changed, and write turns them into
 * inserts and deletes through an AlarmWriter.
 */
package org.dmfs.caldav.event;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.AlarmElement;

import android.database.Cursor;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;


/**
 * A reminder row of an event. Its ETag is its key, built from action and minutes as the feed side builds it, so equal alarms pair.
 */
public final class Alarm implements AlarmElement
{
	/**
	 * Set only for alarms built from a feed element, which have no row yet.
	 */
	boolean added;
	boolean changed;
	/** 1 as stored, 4 once marked removed */
	int state = 1;
	/**
	 * -1 means there is no row in the Reminders table.
	 */
	private long id = -1;
	private int action;
	private int minutes;
	private final boolean placeholder;


	/**
	 * A placeholder for an event without alarms.
	 */
	public Alarm()
	{
		placeholder = true;
	}


	public Alarm(Cursor cursor)
	{
		placeholder = false;
		id = cursor.getLong(cursor.getColumnIndex(Reminders._ID));
		minutes = cursor.getInt(cursor.getColumnIndex(Reminders.MINUTES));
		action = cursor.getInt(cursor.getColumnIndex(Reminders.METHOD));
	}


	public Alarm(SyncElement element)
	{
		placeholder = false;
		apply(element);
		// apply sets changed, so it is reset here and the new alarm counts only as added.
		changed = false;
		added = true;
	}


	public void markRemoved()
	{
		state = 4;
	}


	/**
	 * A removed alarm with a row is deleted. An added alarm, or a changed one without a row, is
	 * inserted. A changed alarm that has a row is deleted and inserted again, which gives it a new
	 * id.
	 */
	void write(AlarmWriter writer)
	{
		if (state == 4)
		{
			if (id >= 0)
			{
				writer.delete(id);
				id = -1;
			}
		}
		else if (added || changed && id == -1)
		{
			id = writer.insert(minutes, action);
		}
		else if (changed)
		{
			writer.delete(id);
			id = writer.insert(minutes, action);
		}
		// The flags are cleared, so a second write does nothing unless the alarm is changed again.
		added = changed = false;
	}


	@Override
	public int getAction()
	{
		return action;
	}


	@Override
	public int getTriggerMinutes()
	{
		return minutes;
	}


	@Override
	public String getName()
	{
		return getETag();
	}


	@Override
	public void apply(SyncElement other)
	{
		action = ((AlarmElement) other).getAction();
		minutes = ((AlarmElement) other).getTriggerMinutes();
		changed = true;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return false;
	}


	@Override
	public boolean isNewerThan(SyncElement other)
	{
		return isEquivalentTo(other);
	}


	@Override
	public boolean isEquivalentTo(SyncElement other)
	{
		return other instanceof AlarmElement && TextUtils.equals(getETag(), other.getETag());
	}


	@Override
	public String getHref()
	{
		return null;
	}


	@Override
	public String getETag()
	{
		// Action 1 and 15 minutes give the prefix followed by "1x15". A placeholder has a null
		// ETag.
		return placeholder ? null : "org.dmfs.sync.entities.calendar.SyncAlarm" + action + "x" + minutes;
	}


	@Override
	public int getVersion()
	{
		return state;
	}


	@Override
	public boolean isDeleted()
	{
		return state == 4;
	}
}
