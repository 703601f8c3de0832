/*
 * Base for iCalendar properties: it wraps one content line, held in the inherited line field, and
 * passes parameter reads and writes straight to it.
 */
package org.dmfs.icalendar.components;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;


/**
 * An iCalendar property.
 */
public class IcalProperty extends ContentLineHolder
{
	public IcalProperty(ContentLine contentLine)
	{
		super(contentLine);
	}


	public final String getParameter(String name) throws UnsupportedValueException
	{
		return line.getParameter(name);
	}


	public final void setParameter(String name, String value) throws UnsupportedValueException
	{
		line.setParameter(name, value);
	}
}
