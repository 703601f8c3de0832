/*
 * Joins and splits comma separated date lists on one content line, leaving the format and time
 * zone handling of each item to DateTimeProperty.
 */
package org.dmfs.icalendar.components;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;


/**
 * An EXDATE or RDATE property: a comma separated list of dates or times, read as {@link DateTimeProperty} reads one.
 */
public final class DateListProperty extends IcalProperty
{
	public DateListProperty(ContentLine contentLine)
	{
		super(contentLine);
	}


	public DateListProperty(String group, String name, List<Time> times) throws UnsupportedValueException
	{
		super(new ContentLine(group, name));
		StringBuilder value = new StringBuilder();
		for (Time time : times)
		{
			value.append(value.length() > 0 ? "," : "").append(time.format2445());
		}
		line.setValue(value.toString());
		// VALUE or TZID is taken from the first time only, so all times should share one kind and
		// zone; an empty list writes an empty value with no parameters.
		if (!times.isEmpty())
		{
			DateTimeProperty.setTypeParameters(line, times.get(0));
		}
	}


	public List<Time> getValue()
	{
		List<Time> result = new ArrayList<Time>();
		String tzid = line.getParameter("TZID");
		for (String value : line.getValue().split(","))
		{
			// Blank items are skipped, so "20270101,,20270108" yields two times.
			if (value.trim().length() > 0)
			{
				result.add(DateTimeProperty.parse(value.trim(), tzid));
			}
		}
		return result;
	}
}
