package org.dmfs.mimedir.datetime;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.icalendar.components.UtcTime;

import android.text.TextUtils;
import android.text.format.Time;


/**
 * Lists of times in the form the calendar provider keeps rdate and exdate: comma separated, optionally behind a "TZID;" prefix, e.g.
 * "20270101T100000Z,20270108T100000Z", "Europe/Berlin;20270101T100000" or "20270101" for all-day dates.
 */
public final class DateTimeLists
{
	/**
	 * Parses a list; times without zone take the given zone. Returns an empty list for an empty value.
	 */
	public static List<Time> parse(String value, String timezone)
	{
		List<Time> result = new ArrayList<Time>();
		if (TextUtils.isEmpty(value))
		{
			return result;
		}
		// Only the first ';' splits off the zone, and that zone overrides the timezone argument
		// for every item.
		int separator = value.indexOf(';');
		if (separator >= 0)
		{
			timezone = value.substring(0, separator);
			value = value.substring(separator + 1);
		}
		// Blank items are skipped, so "A,,B" gives two times.
		for (String item : value.split(","))
		{
			if (item.trim().length() > 0)
			{
				Time time = new UtcTime(timezone);
				time.parse(item.trim());
				result.add(time);
			}
		}
		return result;
	}


	/**
	 * Writes a list, timed entries in the given zone (UTC times end with Z), all-day entries as dates. Returns null for an empty list.
	 */
	public static String serialize(List<Time> times, String timezone)
	{
		if (times == null || times.isEmpty())
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (Time time : times)
		{
			// Works on a copy, so switchTimezone leaves the caller's times as they were.
			Time copy = new UtcTime(time.timezone);
			copy.set(time);
			if (!copy.allDay)
			{
				copy.switchTimezone(timezone);
			}
			result.append(result.length() > 0 ? "," : "").append(copy.format2445());
		}
		// No prefix for UTC or when the first entry is all-day, so a mixed list takes its form
		// from its first entry; otherwise e.g. "Europe/Berlin;20270101T100000".
		return Time.TIMEZONE_UTC.equals(timezone) || times.get(0).allDay ? result.toString() : timezone + ";" + result;
	}
}
