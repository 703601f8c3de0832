/*
 * Holds a recurrence rule as the raw text of its content line; the value is stored and returned
 * without checks or unescaping.
 */
package org.dmfs.icalendar.components;

import org.dmfs.mimedir.ContentLine;


/**
 * An RRULE or EXRULE property.
 */
public final class RecurrenceRuleProperty extends IcalProperty
{
	public RecurrenceRuleProperty(ContentLine contentLine)
	{
		super(contentLine);
	}


	public RecurrenceRuleProperty(String group, String name, String rule)
	{
		super(new ContentLine(group, name));
		line.setValue(rule);
	}


	public String getValue()
	{
		return line.getValue();
	}
}
