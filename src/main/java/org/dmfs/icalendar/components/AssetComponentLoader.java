package org.dmfs.icalendar.components;

import android.content.Context;
import android.content.res.AssetManager;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class loads iCalendar components from assets.
 */
public final class AssetComponentLoader
{
	/**
	 * Holds our asset manager
	 */
	private static AssetManager assets;

	/**
	 * Load a iCalendar component from an asset file using a {@link ContentLineReader} and the {@link ParserRegistry}.
	 * 
	 * @param path
	 *            the asset path
	 * @return instance of the parsed component or null if it could not be loaded.
	 */
	public static Profile loadComponent(String path)
	{
		Profile profile = null;
		InputStream stream = null;
		try
		{
			// open input stream
			stream = assets.open(path);
			// create reader for opened
			ContentLineReader reader = new ContentLineReader(stream, "UTF-8", 0);
			// parse
			profile = ParserRegistry.parse(reader, 16);
		}
		// any failure results in null
		catch (Exception allExceptions)
		{
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		// This is null when anything fails: a missing asset, an unset context or a parse error.
		return profile;
	}

	/**
	 * @param context
	 */
	public static void setContext(Context context)
	{
		// Must run before loadComponent or exists. Until then assets is null, so loadComponent
		// returns null and exists returns false.
		assets = context.getResources().getAssets();
	}

	/**
	 * @param filename
	 * @return true if the file could be opened or false if not.
	 */
	public static boolean exists(String filename)
	{
		try
		{
			// The stream is opened only to test for the file and is closed at once.
			assets.open(filename).close();
		}
		// on any open error, return false
		catch (Exception ignore)
		{
			return false;
		}

		// return true if the open succeeded
		return true;
	}
}
