/*
 * Reads and writes one observance of a time zone definition. findEntryClass decides which property
 * class each parsed line becomes, and the getters cast the entries to those classes, so the two
 * must stay in step. collectLines and writeEntries wrap the inherited output in BEGIN and END
 * lines named by getProfileName, which a subclass can override.
 */
package org.dmfs.icalendar.components;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;


/**
 * The STANDARD observance of a VTIMEZONE: its offset, its start and its recurrence rule.
 */
public class StandardTimezone extends Profile
{
	public StandardTimezone(Integer flags)
	{
		super(flags);
	}


	public StandardTimezone(ContentLineReader contentReader, Integer flags) throws IOException
	{
		super(contentReader, flags);
	}


	public static void registerType()
	{
		ParserRegistry.register("STANDARD", StandardTimezone.class);
	}


	@Override
	protected final Class findEntryClass(String name) throws ProcessingException
	{
		// DTSTART becomes a DateTimeProperty, RRULE a RecurrenceRuleProperty, and every other
		// name, TZOFFSETTO included, a TextProperty, which getOffset relies on.
		if ("DTSTART".equals(name))
		{
			return DateTimeProperty.class;
		}
		return "RRULE".equals(name) ? RecurrenceRuleProperty.class : TextProperty.class;
	}


	/**
	 * Returns the offset from UTC in milliseconds (TZOFFSETTO), e.g. "+0130" gives 5400000.
	 */
	public final long getOffset()
	{
		String offset = ((TextProperty) getFirstEntry("TZOFFSETTO")).getValue().trim();
		// Expects a sign at index 0, then two digits of hours and two of minutes; for example
		// "-0500" gives (5*60+0)*60000 = 18000000, negated to -18000000.
		long millis = (Integer.parseInt(offset.substring(1, 3)) * 60 + Integer.parseInt(offset.substring(3, 5))) * 60000L;
		if (offset.length() >= 7)
		{
			// Optional seconds: "+013015" adds 15000 to 5400000, giving 5415000.
			millis += Integer.parseInt(offset.substring(5, 7)) * 1000L;
		}
		return offset.startsWith("-") ? -millis : millis;
	}


	public final Time getTime()
	{
		return ((DateTimeProperty) getFirstEntry("DTSTART")).getValue();
	}


	public final String getRecurrenceRule()
	{
		ContentLineHolder rule = getFirstEntry("RRULE");
		// Returns null when the observance has no RRULE.
		return rule == null ? null : ((RecurrenceRuleProperty) rule).getValue();
	}


	@Override
	public final ArrayList collectLines(ArrayList list)
	{
		list.add(ContentLine.fromString("BEGIN:" + getProfileName()));
		super.collectLines(list);
		list.add(ContentLine.fromString("END:" + getProfileName()));
		return list;
	}


	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:" + getProfileName());
		super.writeEntries(writer);
		writer.writeLine("END:" + getProfileName());
	}


	@Override
	public String getProfileName()
	{
		return "STANDARD";
	}
}
