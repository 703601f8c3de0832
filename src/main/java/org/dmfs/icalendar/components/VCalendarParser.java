package org.dmfs.icalendar.components;

import java.io.IOException;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;


/**
 * An iCalendar VCALENDAR object with the version tag (etag) it was loaded with.
 */
public class VCalendarParser extends Profile
{
	/**
	 * Set only through setEtag; getTag and getName both return it.
	 */
	private String etag;


	public VCalendarParser(Integer flags)
	{
		super(flags);
	}


	/**
	 * ParserRegistry.parseProfile builds parsers through this exact (ContentLineReader, Integer)
	 * constructor.
	 */
	public VCalendarParser(ContentLineReader contentReader, Integer flags) throws IOException
	{
		super(contentReader, flags);
	}


	/**
	 * Registers VCALENDAR and the components it may hold.
	 */
	public static void init()
	{
		ParserRegistry.register("VCALENDAR", VCalendarParser.class);
		VEvent.registerType();
		VTodo.registerType();
		VJournal.registerType();
		VFreeBusy.registerType();
		VTimezone.registerType();
		VAlarm.registerType();
	}


	public final void setEtag(String etag)
	{
		this.etag = etag;
	}


	public final String getTag()
	{
		return etag;
	}


	public final String getName()
	{
		return etag;
	}


	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:VCALENDAR");
		// VERSION and PRODID are written only when absent, and ahead of the stored entries, so a
		// parsed calendar keeps its own values.
		if (getFirstEntry("VERSION") == null)
		{
			writer.writeLine("VERSION:2.0");
		}
		if (getFirstEntry("PRODID") == null)
		{
			writer.writeLine("PRODID:-//dmfs.org//webcal//EN");
		}
		super.writeEntries(writer);
		writer.writeLine("END:VCALENDAR");
	}


	/**
	 * Returns the content type of the written calendar.
	 */
	@Override
	public final String getProfileName()
	{
		return "text/calendar";
	}
}
