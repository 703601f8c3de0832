/*
 * Parses and writes a DAYLIGHT observance exactly as StandardTimezone does; only the registered
 * name and the profile name differ.
 */
package org.dmfs.icalendar.components;

import java.io.IOException;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ParserRegistry;


/**
 * The DAYLIGHT observance of a VTIMEZONE.
 */
public final class DaylightTimezone extends StandardTimezone
{
	public DaylightTimezone(Integer flags)
	{
		super(flags);
	}


	public DaylightTimezone(ContentLineReader contentReader, Integer flags) throws IOException
	{
		super(contentReader, flags);
	}


	public static void registerType()
	{
		ParserRegistry.register("DAYLIGHT", DaylightTimezone.class);
	}


	/**
	 * The inherited collectLines and writeEntries use this name, so the block is written between
	 * BEGIN:DAYLIGHT and END:DAYLIGHT.
	 */
	@Override
	public String getProfileName()
	{
		return "DAYLIGHT";
	}
}
