/*
 * Parses and writes an alarm block whose entries are all text properties. checkName limits the
 * names to ACTION, TRIGGER, DESCRIPTION and names beginning with X-, both while parsing and in
 * create, so any other name fails with a ProcessingException. Output is wrapped in BEGIN:VALARM
 * and END:VALARM lines.
 */
package org.dmfs.icalendar.components;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;


/**
 * An iCalendar VALARM sub-profile. ACTION, TRIGGER, DESCRIPTION and X- properties are text properties.
 */
public class VAlarm extends Profile
{
	public VAlarm(Integer flags)
	{
		super(flags);
	}


	public VAlarm(ContentLineReader contentReader, Integer flags) throws IOException
	{
		super(contentReader, flags);
	}


	public static void registerType()
	{
		ParserRegistry.register("VALARM", VAlarm.class);
	}


	@Override
	protected final Class findEntryClass(String name) throws ProcessingException
	{
		checkName(name);
		return TextProperty.class;
	}


	private static void checkName(String name) throws ProcessingException
	{
		// Matching is case-sensitive, so "trigger" or "x-foo" is rejected.
		if (!"ACTION".equals(name) && !"TRIGGER".equals(name) && !"DESCRIPTION".equals(name) && !name.startsWith("X-"))
		{
			throw new ProcessingException("\"" + name + "\" not applicable for current profile");
		}
	}


	public static TextProperty create(String propertyGroup, String propertyName, Object value) throws ProcessingException
	{
		checkName(propertyName);
		// The value's toString result is escaped by the TextProperty constructor, so value must
		// not be null.
		return new TextProperty(propertyGroup, propertyName, value.toString());
	}


	@Override
	public final ArrayList collectLines(ArrayList list)
	{
		list.add(ContentLine.fromString("BEGIN:VALARM"));
		super.collectLines(list);
		list.add(ContentLine.fromString("END:VALARM"));
		return list;
	}


	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:VALARM");
		super.writeEntries(writer);
		writer.writeLine("END:VALARM");
	}


	@Override
	public final String getProfileName()
	{
		return "VALARM";
	}
}
