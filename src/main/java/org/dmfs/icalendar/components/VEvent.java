/*
 * Describes the VEVENT component through a static table, filled at class initialization, that maps
 * each allowed property name to a descriptor holding its property class. Parsing uses the table
 * when findEntryClass resolves entry names. Building uses it when create instantiates the
 * registered class through a reflected constructor chosen by the value's type. registerType binds
 * the VEVENT name to this class in ParserRegistry, and both output methods frame Profile's entries
 * with BEGIN:VEVENT and END:VEVENT.
 */
package org.dmfs.icalendar.components;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a iCalendar VEVENT sub-profile
 */
public class VEvent extends Profile
{
	/**
	 * a list of currently supported properties
	 */
	private final static Map registry = new HashMap();

	public VEvent(Integer estimatedNumberOfEntries)
	{
		super(estimatedNumberOfEntries);
	}

	public VEvent(ContentLineReader contentReader, Integer lineNumber) throws IOException
	{
		super(contentReader, lineNumber);
	}

	/**
	 * Names are matched exactly and case-sensitively against the upper-case keys registered below.
	 * An unknown name throws ProcessingException from findDescriptor, so null is never returned.
	 */
	@Override
	protected final Class findEntryClass(String name) throws ProcessingException
	{
		PropertyDescriptor descriptor = findDescriptor(name);
		return descriptor.propertyClass;
	}

	/**
	 * An unknown property name fails in findDescriptor before any reflection happens. Each
	 * reflection failure below is printed and rethrown as a ProcessingException whose cause is the
	 * original exception. Example: DTSTART is registered with DateTimeProperty, so the value's
	 * class selects among DateTimeProperty's constructors.
	 */
	public static IcalProperty create(String propertyGroup, String propertyName, Object value) throws ProcessingException
	{
		PropertyDescriptor descriptor = findDescriptor(propertyName);

		try
		{
			// The constructor is the one whose value parameter takes the value's class, such as Time
			// for a UtcTime or List for an ArrayList. A null value throws an unwrapped
			// NullPointerException.
			Constructor constructor = findConstructor(descriptor.propertyClass, value.getClass());
			IcalProperty instance = (IcalProperty) constructor.newInstance(new Object[] { propertyGroup, propertyName, value });
			return instance;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw (ProcessingException) new ProcessingException("could not instantiate \"" + propertyName + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (ProcessingException) new ProcessingException("could not instantiate \"" + propertyName + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (ProcessingException) new ProcessingException("could not instantiate \"" + propertyName + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (ProcessingException) new ProcessingException("could not instantiate \"" + propertyName + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (ProcessingException) new ProcessingException("could not instantiate \"" + propertyName + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			// Here the constructor itself threw. The attached cause is the
			// InvocationTargetException, and that exception's own cause is the constructor's
			// error.
			e.printStackTrace();
			throw (ProcessingException) new ProcessingException("could not instantiate \"" + propertyName + "\"").initCause(e);
		}
	}

	/**
	 * Takes the first public constructor shaped (String, String, T), where T is the value class or
	 * one of its supertypes or interfaces. getConstructors returns constructors in no fixed order,
	 * so if several match, which one is taken is not defined. When none match, the thrown message
	 * names the wanted signature.
	 */
	private static Constructor findConstructor(Class propertyClass, Class valueClass) throws NoSuchMethodException
	{
		for (Constructor constructor : propertyClass.getConstructors())
		{
			Class[] types = constructor.getParameterTypes();
			// The first two parameters must be exactly String, so a constructor declared with
			// Object in those places is skipped.
			if (types.length == 3 && types[0] == String.class && types[1] == String.class && types[2].isAssignableFrom(valueClass))
			{
				return constructor;
			}
		}
		throw new NoSuchMethodException(propertyClass.getName() + "(String, String, " + valueClass.getName() + ")");
	}


	private static void register(PropertyDescriptor descriptor)
	{
		registry.put(descriptor.name, descriptor);
	}

	// registry of profile specific component properties
	static
	{
		// VAlarm's registration runs once, when VEvent is first initialized, before any property
		// below is added.
		VAlarm.registerType();

		// The two groups differ only in the last descriptor argument: 1 here and -1 from ATTACH
		// on. A later register call with a name already present would replace the earlier
		// descriptor.
		register(new PropertyDescriptor(TextProperty.class, "CLASS", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "CREATED", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "DESCRIPTION", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "DTSTART", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "GEO", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "LAST-MODIFIED", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "LOCATION", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "ORGANIZER", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "PRIORITY", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "DTSTAMP", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "SEQUENCE", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "STATUS", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "SUMMARY", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "TRANSP", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "UID", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "URL", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "RECURRENCE-ID", 0, 1));
		register(new PropertyDescriptor(DateTimeProperty.class, "DTEND", 0, 1));
		register(new PropertyDescriptor(TextProperty.class, "DURATION", 0, 1));

		register(new PropertyDescriptor(TextProperty.class, "ATTACH", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "ATTENDEE", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "CATEGORIES", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "COMMENT", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "CONTACT", 0, -1));
		register(new PropertyDescriptor(DateListProperty.class, "EXDATE", 0, -1));
		register(new PropertyDescriptor(RecurrenceRuleProperty.class, "EXRULE", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "RSTATUS", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "RELATED", 0, -1));
		register(new PropertyDescriptor(TextProperty.class, "RESOURCES", 0, -1));
		register(new PropertyDescriptor(DateListProperty.class, "RDATE", 0, -1));
		register(new PropertyDescriptor(RecurrenceRuleProperty.class, "RRULE", 0, -1));
	}

	public static void registerType()
	{
		ParserRegistry.register("VEVENT", VEvent.class);
	}

	/**
	 * Names not in the table, including names that differ only in case, become a
	 * ProcessingException, so callers never receive a null descriptor.
	 */
	private static PropertyDescriptor findDescriptor(String name) throws ProcessingException
	{
		PropertyDescriptor descriptor = (PropertyDescriptor) registry.get(name);

		if (descriptor == null)
		{
			throw new ProcessingException("\"" + name + "\" not applicable for current profile");
		}

		return descriptor;
	}

	/**
	 * BEGIN goes in before Profile appends the entry lines, and END goes in after them. The same
	 * list is returned, and it must not be null.
	 */
	@Override
	public final ArrayList collectLines(ArrayList list)
	{
		list.add(ContentLine.fromString("BEGIN:VEVENT"));
		super.collectLines(list);
		list.add(ContentLine.fromString("END:VEVENT"));
		return list;
	}

	@Override
	public final void writeEntries(FoldingWriter writer)
	{
		writer.writeLine("BEGIN:VEVENT");
		super.writeEntries(writer);
		writer.writeLine("END:VEVENT");
	}

	@Override
	public final String getProfileName()
	{
		return "";
	}
}
