/*
 * Prepares the catalog and sync tests. Before each test it starts the local services on the stored
 * catalog, registers a calendar provider under the calendar authority and declares the app's sync
 * adapter. The helpers poll the ContentResolver because the provider downloads pages in the
 * background. The lookups by title call await first, so they only read rows once some have
 * arrived.
 */
package org.dmfs.android.calendarcontent.provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.stubs.CalendarProviderStandIn;
import org.dmfs.stubs.ServicesServer;
import org.dmfs.webcal.FeedTestBase;
import org.junit.Before;
import org.dmfs.webcal.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import android.content.SyncAdapterType;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;


/**
 * Runs the stand-in services and Android's calendar provider stand-in.
 */
public abstract class CatalogTestBase extends FeedTestBase
{
	@Before
	public void startServices() throws Exception
	{
		// the app's static state outlives a test's application; a download still pending from one would block the next
		CalendarContentProvider.pendingDownloads.clear();
		// The services serve the files under stubs/catalog at the test server's base URL.
		ServicesServer.start(new File("stubs/catalog"), server.url(""));
		// From here on, the registered class answers every CalendarContract query in these tests.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// as Android lists the app's declared sync adapter
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY,
			context.getString(R.string.org_dmfs_android_calendarcontent_account_type), true, true) });
	}


	/**
	 * Queries until the result has a row, as a screen does when the provider notifies it.
	 */
	protected List<String> await(Uri uri, String column) throws InterruptedException
	{
		// Makes up to 100 queries 100 ms apart, about 10 seconds, and stops at the first that
		// returns rows. If none does, the empty list goes back and the caller's assertion fails. A
		// null cursor counts as no rows, and an unknown column throws.
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < 100 && values.isEmpty(); ++i)
		{
			try (Cursor c = context.getContentResolver().query(uri, null, null, null, null))
			{
				while (c != null && c.moveToNext())
				{
					values.add(c.getString(c.getColumnIndexOrThrow(column)));
				}
			}
			if (values.isEmpty())
			{
				Thread.sleep(100);
			}
		}
		return values;
	}


	protected long sectionId(long page, String title) throws InterruptedException
	{
		await(ContentItemUris.getSectionUri(context, page), "title");
		try (Cursor c = context.getContentResolver().query(ContentItemUris.getSectionUri(context, page), null, null, null, null))
		{
			// Advances until a row's title equals the given one; the id is then read from that
			// row.
			while (c.moveToNext() && !title.equals(c.getString(c.getColumnIndexOrThrow("title"))))
			{
			}
			return c.getLong(c.getColumnIndexOrThrow("_id"));
		}
	}


	protected Uri items(long section)
	{
		return SectionItemUris.getSectionItemUri(context, section);
	}


	protected long itemId(long section, String title) throws InterruptedException
	{
		await(items(section), "title");
		// The selection matches the title exactly, and the id of the first matching row is
		// returned.
		try (Cursor c = context.getContentResolver().query(items(section), null, "title=?", new String[] { title }, null))
		{
			c.moveToFirst();
			return c.getLong(c.getColumnIndexOrThrow("_id"));
		}
	}


	protected static void waitFor(List<String> received, int size) throws InterruptedException
	{
		// Waits up to about 10 seconds for the list to reach the size and returns quietly
		// otherwise, so the caller's own check reports the failure.
		for (int i = 0; i < 100 && received.size() < size; ++i)
		{
			Thread.sleep(100);
		}
	}
}
