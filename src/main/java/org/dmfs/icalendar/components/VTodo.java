/*
 * Models the VTODO component with a fixed table of allowed properties built at class
 * initialization. Parsing resolves each entry name through findEntryClass against that table.
 * registerType binds the VTODO name to this class in ParserRegistry, and the two output methods
 * frame Profile's entries with BEGIN:VTODO and END:VTODO.
 */
package org.dmfs.icalendar.components;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VTodo extends Profile
{
	private final static Map descriptors = new HashMap();

	/**
	 * Each name maps to the property class used for it. DUE, COMPLETED and the other date-time
	 * names map to DateTimeProperty, EXDATE and RDATE to DateListProperty, RRULE to
	 * RecurrenceRuleProperty, and the rest to TextProperty. The last three use -1 as the final
	 * argument where the others use 1.
	 */
	static
	{
		register(new PropertyDescriptor(TextProperty.class, "DESCRIPTION", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "DTSTART", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "LOCATION", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "STATUS", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "SUMMARY", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "UID", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "RECURRENCE-ID", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "DUE", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "DURATION", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "PERCENT-COMPLETE", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "PRIORITY", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "ORGANIZER", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "CLASS", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "DTSTAMP", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "LAST-MODIFIED", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "CREATED", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "COMPLETED", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "SEQUENCE", 0, 1));
		register(new PropertyDescriptor(DateListProperty.class, "EXDATE", 0, -1));
		register(new PropertyDescriptor(DateListProperty.class, "RDATE", 0, -1));
		register(new PropertyDescriptor(RecurrenceRuleProperty.class, "RRULE", 0, -1));
	}

	public VTodo(Integer estimatedNumOfEntries)
	{
		super(estimatedNumOfEntries);
	}

	public VTodo(ContentLineReader contentReader, Integer lineNumber) throws IOException
	{
		super(contentReader, lineNumber);
	}

	/**
	 * Stores by name, so registering a name twice keeps only the later descriptor.
	 */
	private static void register(PropertyDescriptor propertyDescriptor)
	{
		descriptors.put(propertyDescriptor.name, propertyDescriptor);
	}

	public static void registerType()
	{
		ParserRegistry.register("VTODO", VTodo.class);
	}

	/**
	 * Lookup is exact and case-sensitive against the upper-case names above. Any other name throws
	 * ProcessingException rather than returning null.
	 */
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

	/**
	 * The BEGIN line goes in before Profile appends the entries, and the END line goes in after
	 * them. The list passed in is returned, so calls can be chained.
	 */
	@Override
	public final ArrayList collectLines(ArrayList list)
	{
		list.add(ContentLine.fromString("BEGIN:VTODO"));
		super.collectLines(list);
		list.add(ContentLine.fromString("END:VTODO"));
		return list;
	}

	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:VTODO");
		super.writeEntries(writer);
		writer.writeLine("END:VTODO");
	}

	@Override
	public final String getProfileName()
	{
		return "";
	}
}
