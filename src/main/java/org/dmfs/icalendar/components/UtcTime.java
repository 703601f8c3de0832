package org.dmfs.icalendar.components;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>Time class that supports dates beyond January 2038.</p>
 */
public final class UtcTime extends Time
{
	public UtcTime()
	{
		super();
	}

	public UtcTime(String iso8601string)
	{
		super(iso8601string);
	}

	@Override
	public final long normalize(boolean ignoreIsDst)
	{
		// Dates before 19 January 2038 go to Time. Later ones go through Calendar, which keeps the
		// instant in a long.
		if ((year < 2038) || (year == 2038 && month == 0 && monthDay < 19))
		{
			return super.normalize(ignoreIsDst);
		}

		// normalize timezone
		long result = toMillis(false /* don't ignore is dst */);
		set(result);
		// The round trip through toMillis and set rolls overflowing fields forward, because
		// toMillis uses a lenient Calendar.
		return result;
	}

	@Override
	public final boolean parse(String iso8601string)
	{
		// ignore /P12D or similar
		int idx = iso8601string.indexOf('/');
		// For example, "20380120T000000Z/P12D" is parsed as "20380120T000000Z". A string without
		// '/' passes through unchanged.
		return super.parse(idx >= 0 ? iso8601string.substring(0, idx) : iso8601string);
	}

	@Override
	public final void set(long timeInMillis)
	{
		// 0x7fffffff * 1000L is 2147483647000 ms, which is 19 January 2038 03:14:07 UTC. The L
		// makes the product a long, because an int multiply would overflow.
		if (timeInMillis <= 0x7fffffff * 1000L)
		{
			// this is prior to limit, so just use the regular time-set
			super.set(timeInMillis);
			return;
		}
		else
		{
			// long is required to be able to represent dates 2 billion * 1000 ms, after unix epoch
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
			calendar.setTimeInMillis(timeInMillis);
			year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0 like Time.month, so it needs no adjustment.
			month = calendar.get(Calendar.MONTH);
			monthDay = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			// Calendar counts weekdays from 1 (Sunday) and year days from 1; Time counts both from 0
			weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			yearDay = calendar.get(Calendar.DAY_OF_YEAR) - 1;
		}
	}

	@Override
	public final void switchTimezone(String targetzone)
	{
		if (year < 2038 || (year == 2038 && month == 0 && monthDay < 19))
		{
			super.switchTimezone(targetzone);
			return;
		}

		// The instant must be read while timezone still holds the old zone. Assigning first would
		// reinterpret the fields in the new zone.
		long originalMillis = toMillis(false);
		timezone = targetzone;
		set(originalMillis); // Map year again
	}

	@Override
	public final long toMillis(boolean ignoreDaylight)
	{
		if (year < 2038 || (year == 2038 && month == 0 && monthDay < 19))
		{
			return super.toMillis(ignoreDaylight);
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
		// Lenient mode lets out-of-range fields roll over, e.g. monthDay 32 in January becomes 1
		// February.
		calendar.setLenient(true);
		calendar.set(year, month, monthDay, hour, minute, second);
		// Time has no milliseconds; the Calendar holds those of the current clock until cleared
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
