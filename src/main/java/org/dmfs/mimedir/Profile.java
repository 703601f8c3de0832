package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dmfs.mimedir.exceptions.InvalidContentLineException;
import org.dmfs.mimedir.exceptions.ParserException;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.text.Flags;

/**
 * Base class for all data profiles. It provides generic methods to read a
 * profile, build new profiles and to write the profile again.
 */
public abstract class Profile
{
	/**
	 * Maps an entry name to its entry class; nothing here ever puts into it, so unless a subclass
	 * does, every lookup misses and findEntryClass always throws.
	 */
	private static final Map<String, Class<?>> registeredClasses = new HashMap<String, Class<?>>();
	protected final ArrayList<ContentLineHolder> entries = new ArrayList<ContentLineHolder>();
	protected final Map<String, List<ContentLineHolder>> entriesByName = new HashMap<String, List<ContentLineHolder>>();
	protected final Map<Class<?>, Set<ContentLineHolder>> entriesByClass = new HashMap<Class<?>, Set<ContentLineHolder>>();
	protected final ArrayList<Profile> subProfiles = new ArrayList<Profile>();
	protected final Map<Class<?>, Set<Profile>> subProfileIndexByClass = new HashMap<Class<?>, Set<Profile>>();
	protected final Map<Class<?>, Set<Profile>> subProfilesByClass = new HashMap<Class<?>, Set<Profile>>();
	protected final int flags;


	/**
	 * Parses the whole stream while constructing, so subclass fields are not yet initialised when
	 * entries and sub-profiles are created.
	 */
	public Profile(ContentLineReader reader, int flags) throws IOException
	{
		this.flags = flags;
		parseStream(reader);
	}


	/**
	 * Constructor of Profile. Builds an empty profile.
	 * 
	 * @param flags
	 *            A bit mask of flags that modify the processing of MIME/DirectoryInfo data.
	 */
	public Profile(int flags)
	{
		this.flags = flags;
	}


	/**
	 * Builds an Entry subclass through its public (ContentLine) constructor; an unknown name
	 * yields a plain Entry only when flag bit 16 is set, otherwise the ProcessingException
	 * propagates.
	 */
	private ContentLineHolder createEntry(ContentLine line) throws ProcessingException
	{
		String name = line.getName();
		Class<?> entryClass;
		try
		{
			entryClass = findEntryClass(name);
		}
		catch (ProcessingException e)
		{
			if (Flags.hasFlags(flags, 16))
			{
				return new ContentLineHolder(line);
			}
			else
			{
				throw e;
			}
		}

		try
		{
			// Every reflection failure below is logged and turned into the same
			// ProcessingException, so callers cannot tell a missing constructor from one that
			// threw.
			return (ContentLineHolder) entryClass.getConstructor(ContentLine.class).newInstance(line);

		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw new ProcessingException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalArgumentException e)
		{

			e.printStackTrace();
			throw new ProcessingException("could not instantiate \"" + name + "\"");
		}
		catch (NoSuchMethodException e)
		{

			e.printStackTrace();
			throw new ProcessingException("could not instantiate \"" + name + "\"");
		}
		catch (InstantiationException e)
		{

			e.printStackTrace();
			throw new ProcessingException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalAccessException e)
		{

			e.printStackTrace();
			throw new ProcessingException("could not instantiate \"" + name + "\"");
		}
		catch (InvocationTargetException e)
		{

			e.printStackTrace();
			throw new ProcessingException("could not instantiate \"" + name + "\"");
		}
	}


	/**
	 * Reads until an END line or end of stream; invalid lines are skipped, and a failed
	 * sub-profile or entry is logged and dropped without stopping the parse.
	 */
	private void parseStream(ContentLineReader reader) throws IOException
	{
		ContentLine line;

		for (String origContentLine = reader.readContentLine(); origContentLine != null; origContentLine = reader.readContentLine())
		{
			try
			{
				line = new ContentLine(origContentLine, flags);
			}
			catch (InvalidContentLineException e)
			{
				Log.v("org.dmfs.mimedir.Profile", "skipping invalid content line: \"" + origContentLine + "\" " + e.getMessage());
				continue;
			}
			// The name comparison ignores case, so "end" also closes the profile.
			if ("END".equals(line.getName().toUpperCase(Locale.ENGLISH)))
			{
				break;
			}
			else if ("BEGIN".equals(line.getName().toUpperCase(Locale.ENGLISH)))
			{
				try
				{
					// The sub-profile consumes lines from the same reader up to its own END, so
					// after it returns this loop resumes behind the nested block.
					Profile subProfile = ParserRegistry.parseProfile(line, reader, flags);
					addSubProfile(subProfile);
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (ParserException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					addEntry(createEntry(line));
				}
				catch (ProcessingException e)
				{
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Only a registered class that is an Entry qualifies; a registered non-Entry class is rejected
	 * like an unknown name.
	 */
	protected Class<?> findEntryClass(String name) throws ProcessingException
	{
		Class<?> clazz = registeredClasses.get(name);
		if (clazz != null && ContentLineHolder.class.isAssignableFrom(clazz))
		{
			return clazz;
		}
		throw new ProcessingException("\"" + name + "\" not applicable for current profile");
	}


	/**
	 * Returns the live list; adding to it directly bypasses the name and class indexes.
	 */
	public final ArrayList<ContentLineHolder> getEntries()
	{
		return entries;
	}


	/**
	 * Collects the content lines of all entries of this profile and of all its direct and indirect sub-profiles in the given list and returns the list.
	 * 
	 * @param buffer
	 *            The list to add the content lines to.
	 * @return The given list.
	 */
	public ArrayList<ContentLine> collectLines(ArrayList<ContentLine> buffer)
	{
		// Entries are emitted before sub-profiles, so nested blocks always come after this
		// profile's own lines regardless of the original interleaving.
		ArrayList<ContentLine> ret = buffer;

		for (ContentLineHolder entry : entries)
		{
			ret.add(ContentLine.fromString(entry.toString()));
		}
		for (Profile subProfile : subProfiles)
		{
			subProfile.collectLines(ret);
		}

		return ret;
	}


	/**
	 * Get sub-profiles of a given class.
	 * 
	 * @param componentClass
	 *            The class of the sub-profiles.
	 * @return The sub-profiles of that class or <code>null</code> if there are none.
	 */
	public final Set<Profile> getSubProfilesOfClass(Class<?> componentClass)
	{
		// Returns the live set, or null rather than an empty set when no sub-profile of exactly
		// that class was added; subclasses are not matched.
		return subProfilesByClass.get(componentClass);
	}


	/**
	 * Writes this profile using the given {@link OutputStream}.
	 * 
	 * @param outputStream
	 *            The stream to write to.
	 */
	public final void writeTo(OutputStream outputStream) throws IOException
	{
		FoldingWriter writer = new FoldingWriter(outputStream);
		writeEntries(writer);
	}


	/**
	 * Same order as collectLines: own entries first, then each sub-profile recursively.
	 */
	protected void writeEntries(FoldingWriter contentWriter)
	{
		for (ContentLineHolder entry : entries)
		{
			entry.writeTo(contentWriter);
		}
		for (Profile subProfile : subProfiles)
		{
			subProfile.writeEntries(contentWriter);
		}
	}


	public abstract String getProfileName();


	/**
	 * Add an entry to this profile.
	 * 
	 * @param entry
	 *            The Entry to add.
	 */
	public final void addEntry(ContentLineHolder entry)
	{
		if (entry != null)
		{
			// The name index is keyed in upper case, so lookups must pass upper-case names to find
			// entries.
			String name = entry.getName().toUpperCase(Locale.ENGLISH);

			entries.add(entry);

			List<ContentLineHolder> entryByName = entriesByName.get(name);
			if (entryByName == null)
			{
				entryByName = new ArrayList<ContentLineHolder>();
				entriesByName.put(name, entryByName);
			}
			entryByName.add(entry);

			Class<? extends ContentLineHolder> clazz = entry.getClass();
			Set<ContentLineHolder> entryByEntryClass = entriesByClass.get(clazz);

			if (entryByEntryClass == null)
			{
				entryByEntryClass = new HashSet<ContentLineHolder>();
				// Keyed by the runtime class, so subclasses of an entry type land in their own
				// bucket.
				entriesByClass.put(clazz, entryByEntryClass);
			}
			entryByEntryClass.add(entry);

		}
	}


	/**
	 * Add the given profile as sub-profile to this profile.
	 * 
	 * @param subProfile
	 *            The sub-profile to add.
	 */
	public final void addSubProfile(Profile subProfile)
	{
		if (subProfile != null)
		{
			subProfiles.add(subProfile);
			Set<Profile> subProfileByClass = subProfilesByClass.get(subProfile.getClass());
			if (subProfileByClass == null)
			{
				subProfileByClass = new HashSet<Profile>();
				subProfilesByClass.put(subProfile.getClass(), subProfileByClass);
			}
			subProfileByClass.add(subProfile);
		}
	}


	/**
	 * Returns all Entries with the given name.
	 * 
	 * @param name
	 *            The name to look for.
	 * @return A List with all Entries of the requested type. The List may be empty.
	 */
	public final List<ContentLineHolder> getEntriesByName(String name)
	{
		// Not upper-cased here, unlike addEntry; a mixed-case name finds nothing. The returned
		// list is live when present.
		List<ContentLineHolder> ret = entriesByName.get(name);
		if (ret != null)
		{
			return ret;
		}

		// A fresh list on a miss; additions to it are not stored.
		return new ArrayList<ContentLineHolder>();
	}


	/**
	 * Removes an Entry from this Profile.
	 * 
	 * @param entry
	 *            The Entry to remove.
	 */
	public final void removeEntry(ContentLineHolder entry)
	{
		if (entry != null)
		{
			String name = entry.getName().toUpperCase(Locale.ENGLISH);
			// Removes the first element equal to the entry, so equals() of Entry decides what
			// goes.
			entries.remove(entry);
			List<ContentLineHolder> entryByName = entriesByName.get(name);
			if (entryByName != null)
			{
				entryByName.remove(entry);
			}
			Set<ContentLineHolder> entryByEntryClass = entriesByClass.get(entry.getClass());
			if (entryByEntryClass != null)
			{
				entryByEntryClass.remove(entry);
			}
		}
	}


	/**
	 * Add the given profile to this profiles sub-profile list in the first position.
	 * 
	 * @param subProfile
	 *            The sub-profile to insert.
	 */
	public final void insertSubProfile(Profile subProfile)
	{
		// Same indexing as addSubProfile, but places the profile first so it is written and
		// collected before the others.
		if (subProfile != null)
		{
			subProfiles.add(0, subProfile);
			Set<Profile> subProfileByClass = subProfilesByClass.get(subProfile.getClass());
			if (subProfileByClass == null)
			{
				subProfileByClass = new HashSet<Profile>();
				subProfilesByClass.put(subProfile.getClass(), subProfileByClass);
			}
			subProfileByClass.add(subProfile);
		}
	}


	/**
	 * Returns the first Entry with that specified name.
	 * 
	 * @param name
	 *            The name of the entry.
	 * @return The Entry or <code>null</code> if nothing was found.
	 */
	public final ContentLineHolder getFirstEntry(String name)
	{
		// The name must be upper case to match the index.
		List<ContentLineHolder> entryByName = entriesByName.get(name);
		if (entryByName == null)
		{
			return null;
		}
		else if (entryByName.size() == 0)
		{
			return null;
		}
		return (ContentLineHolder) entryByName.get(0);
	}


	/**
	 * Replaces all Entries for that name with a new Entry.
	 * 
	 * @param entry
	 *            The new Entry which replaces all Entries with the same name.
	 */
	public final void replaceEntry(ContentLineHolder entry)
	{
		// Removal looks the name up upper-cased, as addEntry indexes it. A null entry throws here.
		removeEntriesByName(entry.getName().toUpperCase(Locale.ENGLISH));
		addEntry(entry);
	}


	/**
	 * Remove the given sub-profile from this profile's list of sub-profiles.
	 * 
	 * @param subProfile
	 *            The sub-profile to remove.
	 */
	public final void removeSubProfile(Profile subProfile)
	{
		if (subProfile != null)
		{
			subProfiles.remove(subProfile);
			Set<Profile> subProfileByClass = subProfilesByClass.get(subProfile.getClass());
			if (subProfileByClass != null)
			{
				subProfileByClass.remove(subProfile);
			}
		}
	}


	/**
	 * Removes all Entries which match the name from this Profile.
	 * 
	 * @param name
	 *            The name of the Entry.
	 */
	public final void removeEntriesByName(String name)
	{
		// Copies into a set first because removeEntry mutates the very list being iterated.
		for (ContentLineHolder entry : new HashSet<ContentLineHolder>(getEntriesByName(name)))
		{
			removeEntry(entry);
		}
	}


	@Override
	public String toString()
	{
		ArrayList<String> buffer = new ArrayList<String>();
		for (ContentLine line : collectLines(new ArrayList<ContentLine>()))
		{
			buffer.add(line.toString());
		}

		// The empty last element makes the joined text end with a CRLF.
		buffer.add("");

		// Lines are joined with CRLF, e.g. two lines "A" and "B" give "A\r\nB\r\n".
		return TextUtils.join("\r\n", buffer);
	}
}
