/*
 * Models the VTIMEZONE component and, as a side effect of parsing one, records its offsets with
 * TimeZoneMapper. Class initialization registers the daylight and standard sub-components and a
 * TZID descriptor. The reader constructor then takes the TZID, the standard and daylight offsets
 * and the standard rule's month, and adds a mapping for the id, plus a shortened alias for ids
 * shaped like GMT-11:00. Output frames Profile's entries with BEGIN:VTIMEZONE and END:VTIMEZONE.
 */
package org.dmfs.icalendar.components;

import android.text.format.Time;
import android.util.Log;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VTimezone extends Profile
{
	private final static Map descriptors = new HashMap();

	/**
	 * Runs the registerType of both sub-component classes once, on first use of VTimezone. It also
	 * makes TZID the only property name findEntryClass accepts.
	 */
	static
	{
		DaylightTimezone.registerType();
		StandardTimezone.registerType();

		final PropertyDescriptor tzidDescriptor = new PropertyDescriptor(TextProperty.class, "TZID", 1, 1);
		descriptors.put(tzidDescriptor.name, tzidDescriptor);
	}

	public VTimezone(Integer estimatedNumOfEntries)
	{
		super(estimatedNumOfEntries);
	}


	/**
	 * Any failure after the profile is read is logged and swallowed, so the object is still built
	 * but no mapping is added. One such failure is having no standard sub-component, since next()
	 * on an empty set throws.
	 */
	public VTimezone(ContentLineReader contentReader, Integer lineNumber) throws IOException
	{
		super(contentReader, lineNumber);

		// parse the timezone and add it to the TimezoneMap
		try
		{
			// get the timezone id
			String tzid = "";
			// Without a TZID entry the id stays empty, and the mapping is added under an empty id.
			final Iterator it = getEntriesByName("TZID").iterator();
			if(it.hasNext())
			{
				tzid = ((TextProperty)it.next()).getValue();
			}
			// traverse subcomponents to determine if different daylight saving time offsets exist
			Set stdComponents = getSubProfilesOfClass(StandardTimezone.class);
			Set dstComponents = getSubProfilesOfClass(DaylightTimezone.class);

			// Sets carry no order, so with several standard or daylight sub-components, which one
			// supplies the offset is not fixed.
			StandardTimezone s = (StandardTimezone) stdComponents.iterator().next();
			long stdOffset = s.getOffset();
			boolean noDst = false;
			long dstOffset = 0;
			
			Time start = s.getTime();
			String rrule = s.getRecurrenceRule();
			
			// determine the daylight saving offset if available
			if (dstComponents != null && dstComponents.size() > 0)
			{
				dstOffset = ((DaylightTimezone)(dstComponents.iterator().next())).getOffset();
				// The flag passed on is true only when a daylight sub-component exists and its
				// offset differs from the standard one. Without a daylight sub-component the
				// daylight offset stays 0.
				noDst = stdOffset != dstOffset;
			}

			final Pattern monthPattern = Pattern.compile("BYMONTH=(\\d+)");
			int stdMon = start.month;
			// stdMon defaults to the start time's month field and is replaced by the first BYMONTH
			// number in the rule. For example, BYMONTH=10 gives 10, so stdMon < 6 is false, while
			// BYMONTH=3 gives true. A number too large for int is logged and the default is kept.
			if (rrule != null)
			{
				try
				{
					Matcher matcher = monthPattern.matcher(rrule);
					if (matcher.find())
					{
						stdMon = Integer.parseInt(matcher.group(1));
					}
				}
				catch (Exception e)
				{
					Log.e("org.dmfs.mimedir.icalendar.VTimezone", "exception during parsing of '"+rrule+"'", e);
				}
			}
			
			TimeZoneMapper.addMapping(tzid, stdOffset, dstOffset, noDst, (stdMon < 6));
			// Requiring length 9 and a colon at index 6 admits only two-digit hours with minutes,
			// so GMT-1:00, which has length 8, gets no alias.
			if(tzid.length() == 9 && tzid.charAt(6)==':' && (tzid.startsWith("GMT+") || tzid.startsWith("GMT-")))
			{
				// some devices generate things like GMT-11:00
				// if such constructs are found we add a corresponding mapping (GMT-11)
				TimeZoneMapper.addMapping(tzid.substring(0, 6), stdOffset, dstOffset, noDst, (stdMon < 6));
			}
		}
		catch (Exception e)
		{
			Log.e("org.dmfs.mimedir.icalendar.VTimezone", "error during Timezone evaluation ", e);
			e.printStackTrace();
		}
	}

	public static void registerType()
	{
		ParserRegistry.register("VTIMEZONE", VTimezone.class);
	}

	@Override
	protected final Class findEntryClass(String name) throws ProcessingException
	{
		PropertyDescriptor descriptor = (PropertyDescriptor) descriptors.get(name);

		if (descriptor == null)
		{
			throw new ProcessingException("\"" + name + "\" not applicable for current profile");
		}

		return descriptor.propertyClass;
	}

	@Override
	public final ArrayList collectLines(ArrayList list)
	{
		list.add(ContentLine.fromString("BEGIN:VTIMEZONE"));
		super.collectLines(list);
		list.add(ContentLine.fromString("END:VTIMEZONE"));
		return list;
	}

	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:VTIMEZONE");
		super.writeEntries(writer);
		writer.writeLine("END:VTIMEZONE");
	}

	@Override
	public final String getProfileName()
	{
		return "";
	}
}
