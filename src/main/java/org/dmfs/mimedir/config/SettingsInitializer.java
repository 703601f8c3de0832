package org.dmfs.mimedir.config;

import org.dmfs.icalendar.components.AssetComponentLoader;
import org.dmfs.icalendar.components.VCalendarParser;

import android.content.Context;


/**
 * Prepares the iCalendar parser: gives the component loader its assets and registers the components.
 */
public final class SettingsInitializer
{
	/**
	 * Must run before parsing, since ParserRegistry returns null for unregistered components.
	 */
	public static void initialize(Context context)
	{
		AssetComponentLoader.setContext(context);
		VCalendarParser.init();
	}
}
