/*
 * Models the VJOURNAL component. registerType binds the VJOURNAL name to this class in
 * ParserRegistry, property names are resolved through the static descriptors map, and both output
 * methods frame Profile's entries with BEGIN:VJOURNAL and END:VJOURNAL.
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

public class VJournal extends Profile
{
	private final static Map descriptors = new HashMap();

	public VJournal(Integer estimatedNumOfEntries)
	{
		super(estimatedNumOfEntries);
	}

	public VJournal(ContentLineReader contentReader, Integer lineNumber) throws IOException
	{
		super(contentReader, lineNumber);
	}

	public static void registerType()
	{
		ParserRegistry.register("VJOURNAL", VJournal.class);
	}

	/**
	 * Returns the class of the descriptor stored under the exact, case-sensitive name. When there
	 * is none it throws ProcessingException, so null is never returned.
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
	 * The BEGIN line is added before Profile appends the entry lines and the END line after them.
	 * The list passed in is returned itself.
	 */
	@Override
	public final ArrayList collectLines(ArrayList list)
	{
		list.add(ContentLine.fromString("BEGIN:VJOURNAL"));
		super.collectLines(list);
		list.add(ContentLine.fromString("END:VJOURNAL"));
		return list;
	}

	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:VJOURNAL");
		super.writeEntries(writer);
		writer.writeLine("END:VJOURNAL");
	}

	@Override
	public final String getProfileName()
	{
		return "";
	}
}
