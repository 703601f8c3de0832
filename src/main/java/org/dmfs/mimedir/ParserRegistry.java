package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dmfs.mimedir.exceptions.InvalidContentLineException;
import org.dmfs.mimedir.exceptions.ParserException;


/**
 * Maps component names (the value of a BEGIN line) to the {@link Profile} classes that parse them.
 */
public final class ParserRegistry
{
	/**
	 * Keys are upper-cased with Locale.ENGLISH, so names match BEGIN values in any case and under
	 * any device locale.
	 */
	private static final Map<String, Class<? extends Profile>> profiles = new HashMap<String, Class<? extends Profile>>();


	public static synchronized void register(String name, Class<? extends Profile> profileClass)
	{
		profiles.put(name.toUpperCase(Locale.ENGLISH), profileClass);
	}


	private static synchronized Class<? extends Profile> find(String name)
	{
		// Also trims, so a BEGIN value with stray spaces still finds its class.
		return profiles.get(name.trim().toUpperCase(Locale.ENGLISH));
	}


	/**
	 * Reads up to the first BEGIN line and parses the component it starts.
	 * 
	 * @return The component or <code>null</code> at the end of the stream or for an unregistered component.
	 */
	public static Profile parse(ContentLineReader reader, int flags) throws IOException, InstantiationException, IllegalAccessException, ParserException
	{
		for (String line = reader.readContentLine(); line != null; line = reader.readContentLine())
		{
			try
			{
				// Lines that aren't valid content lines throw and are skipped while looking for
				// BEGIN.
				ContentLine contentLine = new ContentLine(line, flags);
				if ("BEGIN".equals(contentLine.getName()))
				{
					return parseProfile(contentLine, reader, flags);
				}
			}
			catch (InvalidContentLineException e)
			{
				// not a component start
			}
		}
		return null;
	}


	/**
	 * Parses the component started by the given BEGIN line. An unregistered component is skipped up to its matching END and <code>null</code> is
	 * returned.
	 */
	public static Profile parseProfile(ContentLine begin, ContentLineReader reader, int flags) throws IOException, InstantiationException,
		IllegalAccessException, ParserException
	{
		Class<? extends Profile> profileClass = find(begin.getValue());
		if (profileClass == null)
		{
			// Skips the unregistered component: depth counts nested BEGIN and END lines, starting
			// at 1 for the BEGIN already read. The skip also ends if the stream ends first.
			int depth = 1;
			for (String line = reader.readContentLine(); line != null && depth > 0; line = reader.readContentLine())
			{
				String upper = line.toUpperCase(Locale.ENGLISH);
				// After BEGIN:X-A, the lines BEGIN:X-B, END:X-B, END:X-A take depth to 2, 1, 0,
				// and the skip stops there.
				depth += upper.startsWith("BEGIN:") ? 1 : upper.startsWith("END:") ? -1 : 0;
				if (depth == 0)
				{
					break;
				}
			}
			return null;
		}
		try
		{
			// Each registered class needs a public (ContentLineReader, Integer) constructor; flags
			// is boxed to match.
			return profileClass.getConstructor(ContentLineReader.class, Integer.class).newInstance(reader, flags);
		}
		catch (NoSuchMethodException e)
		{
			throw (ParserException) new ParserException("no parser constructor in " + profileClass.getName()).initCause(e);
		}
		catch (InvocationTargetException e)
		{
			// Stream errors keep their IOException type; any other constructor failure becomes a
			// ParserException with the cause attached.
			if (e.getCause() instanceof IOException)
			{
				throw (IOException) e.getCause();
			}
			throw (ParserException) new ParserException("could not parse " + begin.getValue()).initCause(e.getCause());
		}
	}


	/**
	 * Creates an empty component of the given name.
	 */
	public static Profile createProfile(String name) throws InstantiationException
	{
		Class<? extends Profile> profileClass = find(name);
		if (profileClass == null)
		{
			throw new InstantiationException("no profile registered for " + name);
		}
		try
		{
			// Needs a public (Integer) constructor and passes flags 0.
			return profileClass.getConstructor(Integer.class).newInstance(0);
		}
		catch (Exception e)
		{
			throw (InstantiationException) new InstantiationException("could not create " + name).initCause(e);
		}
	}
}
