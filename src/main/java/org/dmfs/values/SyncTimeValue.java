package org.dmfs.values;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.TimeElement;

import android.text.format.Time;

public final class SyncTimeValue extends SyncValue<Time> implements TimeElement
{
	public SyncTimeValue(String key, Time value)
	{
		super(key, value);
	}


	public SyncTimeValue(SyncElement other)
	{
		super(other);
	}


	/**
	 * Times are equal when they are the same instant and both are all-day or both are not.
	 */
	@Override
	boolean equal(Object a, Object b)
	{
		// Compares instants, so 10:00 UTC equals 11:00 Europe/Berlin in winter; an all-day time
		// never equals a timed one.
		return a == null || b == null ? a == b : ((Time) a).allDay == ((Time) b).allDay && ((Time) a).toMillis(false) == ((Time) b).toMillis(false);
	}
}
