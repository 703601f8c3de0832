/*
 * Queries WebCalReaderProvider through the content resolver, against feeds served by the
 * StandInServer from FeedTestBase. One test polls the event URI of a webcal feed until its first
 * row shows the expected title, then edits the feed, ages the stored download time and polls
 * again. The other test probes feed URLs through the calendar path and checks the error code, name
 * and color columns.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.webcalreader.provider.EventUris;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.net.Uri;


/**
 * Previews and probes feeds through WebCalReaderProvider, as the app's screens query it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPreviewTest extends FeedTestBase
{
	/**
	 * Polls every 100 ms, at most 100 times, until the first row equals first. Each row is
	 * title|dtend minus dtstart in ms|is_allday|location, so 10800000 is three hours and 86400000
	 * is one day. It returns the last rows read even if first never showed.
	 */
	private List<String> waitForTitles(Uri uri, String first) throws InterruptedException
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 100 && (titles.isEmpty() || !titles.get(0).equals(first)); ++i)
		{
			Thread.sleep(100);
			titles.clear();
			try (Cursor c = context.getContentResolver().query(uri, new String[] { "title", "dtstart", "dtend", "is_allday", "location" }, null, null, null))
			{
				while (c.moveToNext())
				{
					titles.add(c.getString(0) + "|" + (c.getLong(2) - c.getLong(1)) + "|" + c.getInt(3) + "|" + c.getString(4));
				}
			}
		}
		return titles;
	}


	@Test
	public void previewsTheEventsOfAFeedInOrderAndFollowsItsChanges() throws Exception
	{
		// With the scheme swapped to webcal, the URI still points at the same test server.
		Uri uri = EventUris.buildEventUri(context, URI.create(server.url("/holidays.ics").replace("http:", "webcal:")));
		List<String> titles = waitForTitles(uri, "New Year's Eve party|10800000|0|Town hall");
		assertEquals("New Year's Eve party|10800000|0|Town hall", titles.get(0));
		assertEquals("New Year, the first day|86400000|1|null", titles.get(1));
		// no DTEND: an all-day event lasts its day
		assertEquals("Labour day|86400000|1|null", titles.get(2));
		assertEquals(3, titles.size());

		// the feed changes, and a minute later the preview shows the change
		writeFeed("holidays.ics", readFeed("holidays.ics").replace("New Year's Eve party", "A changed party").replace("\r\n", "\n"));
		// Moves the recorded download time two minutes back, so the change shows without waiting a
		// real minute.
		new WebCalDatabaseHelper(context).getWritableDatabase().execSQL("UPDATE webcals SET last_download = last_download - 120000");
		titles = waitForTitles(uri, "A changed party|10800000|0|Town hall");
		assertEquals("A changed party|10800000|0|Town hall", titles.get(0));
		assertEquals(3, titles.size());
	}


	/**
	 * Returns the error code, name and color (null when that column is null) from the first row
	 * for the URL. The URL is encoded into a single path segment.
	 */
	private Object[] probe(String url)
	{
		try (Cursor c = context.getContentResolver().query(
			Uri.parse("content://org.dmfs.webcal.webcalreaderprovider/calendar/" + Uri.encode(url)), null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			return new Object[] { c.getInt(c.getColumnIndex("error_code")), c.getString(c.getColumnIndex("name")),
				c.isNull(c.getColumnIndex("color")) ? null : c.getInt(c.getColumnIndex("color")) };
		}
	}


	@Test
	public void probesAFeedUrl() throws Exception
	{
		Object[] calendar = probe(server.url("/holidays.ics"));
		assertEquals(0, calendar[0]);
		assertEquals("Public holidays", calendar[1]);
		assertEquals(0xff3366cc, calendar[2]);

		// An HTML page and a path that wants credentials give different nonzero error codes.
		assertEquals(3, probe(server.url("/index.html"))[0]);
		assertEquals(2, probe(server.url("/private/holidays.ics"))[0]);

		int closedPort;
		// Port 0 gets a free port, and closing the socket at once leaves nothing listening there,
		// so the connection fails.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		assertEquals(1, probe("http://127.0.0.1:" + closedPort + "/holidays.ics")[0]);
	}
}
