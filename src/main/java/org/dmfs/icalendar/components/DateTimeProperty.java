package org.dmfs.icalendar.components;

import android.text.format.Time;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;


/**
 * A DATE or DATE-TIME property. A date is an all-day time in UTC, a value ending in Z is UTC, a TZID is mapped to a time zone id and a floating time
 * takes the local time zone.
 */
public final class DateTimeProperty extends IcalProperty
{
	public DateTimeProperty(ContentLine contentLine)
	{
		super(contentLine);
	}


	public DateTimeProperty(String group, String name, Time time) throws UnsupportedValueException
	{
		super(new ContentLine(group, name));
		line.setValue(time.format2445());
		setTypeParameters(line, time);
	}


	/**
	 * Sets VALUE=DATE for all-day times and the TZID of times that are neither all-day nor UTC.
	 */
	static void setTypeParameters(ContentLine line, Time time) throws UnsupportedValueException
	{
		// All-day takes precedence, so an all-day time never gets a TZID, and a UTC time gets
		// neither parameter.
		if (time.allDay)
		{
			line.setParameter("VALUE", "DATE");
		}
		else if (!Time.TIMEZONE_UTC.equals(time.timezone))
		{
			line.setParameter("TZID", time.timezone);
		}
	}


	static UtcTime parse(String value, String tzid)
	{
		// An 8-character value is a DATE (yyyyMMdd) and is read as UTC, as is any value ending in
		// Z.
		boolean utc = value.endsWith("Z") || value.length() == 8;
		// A TZID goes through TimeZoneMapper; without one, a floating time takes the device's
		// current time zone.
		UtcTime time = new UtcTime(utc ? Time.TIMEZONE_UTC : tzid != null ? TimeZoneMapper.toTimeZoneId(tzid) : Time.getCurrentTimezone());
		time.parse(value);
		return time;
	}


	public UtcTime getValue()
	{
		return parse(line.getValue().trim(), line.getParameter("TZID"));
	}
}
