/*
 * Exercises WebCalClient against the feed copy from FeedTestBase. The tests cover a download, the
 * local copy served on a not-modified answer, failure on a feed that wants credentials, and the
 * redirect limit per request. They also check that loading one UID after scanFeed has indexed a
 * feed returns only that UID's events.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.dav.errors.DavUnknownException;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.icalendar.components.TextProperty;
import org.dmfs.icalendar.components.VCalendarParser;
import org.dmfs.icalendar.components.VEvent;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.config.SettingsInitializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;


@RunWith(RobolectricTestRunner.class)
public class WebCalClientTest extends FeedTestBase
{
	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	private static String read(InputStream in) throws Exception
	{
		try (InputStream stream = in)
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}


	@Test
	public void downloadsGzippedAndKeepsTheCopyOnNotModified() throws Exception
	{
		String url = server.url("/holidays.ics");
		assertEquals(readFeed("holidays.ics"), read(new WebCalClient(context, url, true).openStream(false)));

		// a 304 answer serves the local copy
		File copy = WebCalResource.loadOrCreate(context, Uri.parse(url)).getDataFile();
		Files.write(copy.toPath(), "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes());
		assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", read(new WebCalClient(context, url, true).openStream(false)));
	}


	@Test
	public void endsUnansweredAuthenticationAndLimitsEachRequestsRedirects() throws Exception
	{
		try
		{
			// The client gives up with DavUnknownException instead of asking again for
			// credentials.
			new WebCalClient(context, server.url("/private/holidays.ics"), true).openStream(false);
			fail("the server wants credentials");
		}
		catch (Exception e)
		{
			assertTrue(e.toString(), e instanceof DavUnknownException);
		}

		// One client serves both requests, so the five-redirect success after the six-redirect
		// failure shows that the count starts anew for each request.
		WebCalClient client = new WebCalClient(context, server.url("/holidays.ics"));
		try
		{
			client.execute(new DavGet(URI.create(server.url("/redirect/6/holidays.ics"))));
			fail("six redirects are too many");
		}
		catch (Exception e)
		{
			assertTrue(e instanceof ClientProtocolException);
			assertEquals("too many redirects", e.getMessage());
		}
		DavGet get = new DavGet(URI.create(server.url("/redirect/5/holidays.ics")));
		assertTrue(client.execute(get));
		assertEquals(readFeed("holidays.ics"), read(get.getContent()));
	}


	@Test
	public void loadsAllEventsOfOneUid() throws Exception
	{
		// Initialised before the parser reads the calendar.
		SettingsInitializer.initialize(context);
		// Two VEVENTs share UID weekly, and the event other lies between them. The second weekly
		// event is an overridden instance holding an X-UNKNOWN component before its SUMMARY.
		writeFeed("recurring.ics", "BEGIN:VCALENDAR\nVERSION:2.0\n"
			+ "BEGIN:VEVENT\nUID:weekly\nDTSTART:20270104T090000Z\nRRULE:FREQ=WEEKLY;COUNT=4\nSUMMARY:Weekly\nEND:VEVENT\n"
			+ "BEGIN:VEVENT\nUID:other\nDTSTART:20270105T090000Z\nSUMMARY:Other\nEND:VEVENT\n"
			+ "BEGIN:VEVENT\nUID:weekly\nRECURRENCE-ID:20270111T090000Z\nDTSTART:20270111T100000Z\n"
			+ "BEGIN:X-UNKNOWN\nX-INSIDE:1\nEND:X-UNKNOWN\nSUMMARY:Moved\nEND:VEVENT\nEND:VCALENDAR\n");
		String url = server.url("/recurring.ics");
		WebCalClient client = new WebCalClient(context, url, true);
		// Indexes the feed; loadCalendar below reads from that index.
		client.scanFeed(null);

		// The fragment after # selects UID weekly, so the result must hold exactly its two events
		// and not the event other.
		VCalendarParser calendar = client.loadCalendar(url + "#weekly");
		assertNotNull(calendar);
		assertNotNull(calendar.getTag());
		Set<Profile> events = calendar.getSubProfilesOfClass(VEvent.class);
		List<String> summaries = new ArrayList<String>();
		for (Profile event : events)
		{
			summaries.add(((TextProperty) event.getFirstEntry("SUMMARY")).getValue());
		}
		// the unknown component doesn't end the event: its SUMMARY after it is read
		assertTrue(summaries.toString(), summaries.contains("Weekly") && summaries.contains("Moved") && summaries.size() == 2);
	}
}
