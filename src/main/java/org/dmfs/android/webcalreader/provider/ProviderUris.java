package org.dmfs.android.webcalreader.provider;

import android.content.Context;

/**
 * Helper for getting the URIs of the webcal reader provider.
 */
public final class ProviderUris
{
	/**
	 * This singleton holds a table of URIs for use in one application.
	 */
	private static UriTable instance;

	/**
	 * Currently unused.
	 */
	private final static String[] PATHS =
	{ "url" };


	/**
	 * Get the singleton-instance of the table of URIs.
	 * 
	 * @param context
	 *            The context used to obtain the package name of this application.
	 * @return the singleton-instance.
	 */
	static synchronized UriTable getInstance(Context context)
	{
		// The table is built once; later calls return the same instance whatever context they
		// pass.
		if (instance == null)
		{
			instance = new UriTable(context.getApplicationInfo().packageName + ".webcalreaderprovider");
			instance.addPath("events");
			instance.addPath("calendar");
		}
		return instance;
	}
}
