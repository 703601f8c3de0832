/*
 * Fills the events table for one calendar on a worker thread, then notifies observers of the
 * requested URI. It first loads without forcing a refresh. If that load may have come from the
 * cache and a refresh was requested, it announces any existing rows, waits 100 ms, and reloads
 * with a forced refresh. Finally it frees the url in the provider's shared loadingUrls set, so a
 * later query can schedule another load.
 */
package org.dmfs.android.webcalreader.provider;

import android.database.Cursor;
import android.net.Uri;

import org.dmfs.log.DebugLog;

final class CalendarLoader implements Runnable
{
	private final String url;
	private final long calendarId;
	private final boolean forced;
	private final Uri uri;
	final WebCalReaderProvider provider;


	CalendarLoader(WebCalReaderProvider provider, String url, long calendarId, boolean forced, Uri uri)
	{
		this.provider = provider;
		this.url = url;
		this.calendarId = calendarId;
		this.forced = forced;
		this.uri = uri;
	}


	@Override
	public void run()
	{
		try
		{
			if (provider.loadCalendar(url, calendarId, false /* don't force refresh */))
			{
				if (forced)
				{
					// we may have old data in the database
					// notify about it and force a refresh after 100 ms
					Cursor c = provider.database.query("events", null, "calendar_id=" + calendarId, null, null, null, null);
					boolean hasEvents = c.getCount() > 0;
					c.close();
					if (hasEvents)
					{
						provider.resolver.notifyChange(uri, null, false);
						Thread.sleep(100);
					}
					DebugLog.info("WebCalReaderProvider", "forcing a reload since the data came from the cache");
					provider.loadCalendar(url, calendarId, true);
				}
			}
			provider.resolver.notifyChange(uri, null, false);
		}
		catch (Exception e)
		{
			DebugLog.debug("WebCalReaderProvider", "could't load calendar data", e);
		}

		// This sits after the catch, so a failed load still frees the url; without it, the url
		// would never be loaded again.
		WebCalReaderProvider.loadingUrls.remove(url);
	}
}
