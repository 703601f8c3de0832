/*
 * Runs the app's sync adapter directly against the calendar provider registered by the base class
 * and compares the resulting Events rows with the served feed. The tests subscribe to the Public
 * holidays item under a free trial and edit the served holidays.ics through the base class's feed
 * helpers. sync then ages the stored feed check so that the adapter downloads again. events()
 * flattens the Events and Reminders tables into one string per event, so whole calendars can be
 * compared across syncs.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dmfs.android.calendarcontent.provider.CatalogTestBase;
import org.dmfs.android.calendarcontent.provider.PaymentStatusUpdater;
import org.dmfs.android.calendarcontent.provider.SubscribedCalendarUris;
import org.dmfs.android.calendarcontent.utils.AccountHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;


/**
 * Syncs a subscribed feed into the calendar provider stand-in as the system runs the app's sync adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends CatalogTestBase
{
	private void sync(Account account)
	{
		// a minute later: the feed's copy is checked again
		if (context.getDatabasePath("WebCalDatabase.db").exists())
		{
			// Moves last_head back by 120000 ms, two minutes, for every feed, so the next sync
			// treats its copy as due. Before the first sync the database file doesn't exist and
			// this step is skipped.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("WebCalDatabase.db").getPath(), null, 0);
			db.execSQL("UPDATE webcals SET last_head = last_head - 120000");
			db.close();
		}
		// The adapter runs on the test thread and returns when done, with an empty extras bundle
		// and a fresh SyncResult.
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY);
		new SyncAdapter(context).onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, client, new SyncResult());
	}


	/** id: title|start|end|allDay|reminder minutes */
	private Map<Long, String> events()
	{
		// A TreeMap keyed by row id keeps the order fixed, so two snapshots are equal when no row
		// changed.
		Map<Long, String> events = new TreeMap<Long, String>();
		try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI, null, null, null, null))
		{
			while (c.moveToNext())
			{
				long id = c.getLong(c.getColumnIndex(Events._ID));
				List<Integer> minutes = new ArrayList<Integer>();
				// Each event's reminder minutes are collected, in query order, into the list
				// printed at the end of its string.
				try (Cursor r = context.getContentResolver().query(Reminders.CONTENT_URI, null, "event_id=" + id, null, null))
				{
					while (r.moveToNext())
					{
						minutes.add(r.getInt(r.getColumnIndex(Reminders.MINUTES)));
					}
				}
				events.put(id, c.getString(c.getColumnIndex(Events.TITLE)) + "|" + c.getLong(c.getColumnIndex(Events.DTSTART)) + "|"
					+ c.getLong(c.getColumnIndex(Events.DTEND)) + "|" + c.getInt(c.getColumnIndex(Events.ALL_DAY)) + "|" + minutes);
			}
		}
		return events;
	}


	@Test
	public void syncsTheFeedIntoTheCalendarAndFollowsItsChanges() throws Exception
	{
		// The manifest must declare SyncService for the sync adapter action.
		assertEquals(SyncService.class.getName(),
			context.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter"), 0).get(0).serviceInfo.name);
		Account account = AccountHelper.getAccount(context);
		long holidays = itemId(sectionId(0, "Popular"), "Public holidays");
		// The free trial gives premium; without it the subscription gets no feed URL and the sync
		// reads no feed.
		PaymentStatusUpdater.setFreeTrial(context);
		SubscribedCalendarUris.insertSubscribedCalendar(context, holidays, "Public holidays", 0xff3366cc);

		sync(account);
		Map<Long, String> events = events();
		assertEquals(events.toString(), 3, events.size());
		// The party lasts 1798758000000 - 1798747200000 = 10800000 ms, three hours, with a
		// 30-minute reminder. The all-day event spans 86400000 ms, one day, with no reminders.
		assertTrue(events.containsValue("New Year's Eve party|1798747200000|1798758000000|0|[30]"));
		assertTrue(events.containsValue("New Year, the first day|1798761600000|1798848000000|1|[]"));

		// the feed changes one event, drops another and adds a third: exactly those rows change
		Long newYear = idOf(events, "New Year, the first day");
		Long labourDay = idOf(events, "Labour day");
		// The feed is read with LF line endings so the indexOf searches below match.
		String feed = readFeed("holidays.ics").replace("\r\n", "\n");
		// Cuts from the party event's BEGIN line to just after the END:VEVENT before
		// END:VCALENDAR. 11 is the length of "END:VEVENT\n", so the closing line stays.
		feed = feed.substring(0, feed.indexOf("BEGIN:VEVENT\nUID:party")) + feed.substring(feed.indexOf("END:VEVENT\nEND:VCALENDAR") + 11);
		// Labour day is renamed in place, and a Christmas event with only a DATE start is added
		// before the calendar's end.
		writeFeed("holidays.ics", feed.replace("SUMMARY:Labour day", "SUMMARY:Labour day (moved)").replace("END:VCALENDAR",
			"BEGIN:VEVENT\nUID:xmas@stand-in\nDTSTART;VALUE=DATE:20261225\nSUMMARY:Christmas\nEND:VEVENT\nEND:VCALENDAR"));
		sync(account);
		Map<Long, String> changed = events();
		assertEquals(changed.toString(), 3, changed.size());
		// The untouched event has the same string under the same id, and the renamed one keeps its
		// id.
		assertEquals(events.get(newYear), changed.get(newYear));
		assertTrue(changed.get(labourDay).startsWith("Labour day (moved)|"));
		// A DATE start without DTEND becomes an all-day event of one day: 1798243200000 -
		// 1798156800000 = 86400000 ms.
		assertTrue(changed.containsValue("Christmas|1798156800000|1798243200000|1|[]"));

		// an unchanged feed writes nothing
		int[] writes = new int[1];
		// The observer counts notifications for any Events URI. With a null handler, onChange runs
		// on the thread that sends the notification.
		context.getContentResolver().registerContentObserver(Events.CONTENT_URI, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				writes[0]++;
			}
		});
		sync(account);
		// Lets anything still queued on the main looper run before the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(0, writes[0]);
		assertEquals(changed, events());

		// without premium nothing syncs
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit()
			.putLong("free_trial", System.currentTimeMillis() - 61 * 60000L).commit();
		// With the trial 61 minutes old, the feed is changed, yet the sync must leave every event
		// as it was.
		writeFeed("holidays.ics", feed.replace("SUMMARY:New Year", "SUMMARY:Another year"));
		sync(account);
		assertEquals(changed, events());
	}


	@Test
	public void syncsARecurringEventWithItsOverride() throws Exception
	{
		// A weekly master with four occurrences and a lower-case rule, plus an override whose
		// RECURRENCE-ID names the second occurrence and moves it one hour later.
		writeFeed("holidays.ics", "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nUID:weekly\nDTSTART:20270104T090000Z\nDTEND:20270104T100000Z\n"
			+ "RRULE:freq=weekly;count=4\nSUMMARY:Weekly\nEND:VEVENT\nBEGIN:VEVENT\nUID:weekly\nRECURRENCE-ID:20270111T090000Z\n"
			+ "DTSTART:20270111T100000Z\nDTEND:20270111T110000Z\nSUMMARY:Moved\nEND:VEVENT\nEND:VCALENDAR\n");
		Account account = AccountHelper.getAccount(context);
		PaymentStatusUpdater.setFreeTrial(context);
		SubscribedCalendarUris.insertSubscribedCalendar(context, itemId(sectionId(0, "Popular"), "Public holidays"), "Public holidays", 0xff3366cc);
		sync(account);
		// Sorted by title, the override Moved comes before the master Weekly.
		try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI, null, null, null, Events.TITLE))
		{
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Moved", c.getString(c.getColumnIndex(Events.TITLE)));
			String master = c.getString(c.getColumnIndex(Events.ORIGINAL_SYNC_ID));
			// The override's original instance time is the RECURRENCE-ID instant, and its
			// ORIGINAL_SYNC_ID must equal the master's _SYNC_ID, checked below.
			assertEquals(1799658000000L, c.getLong(c.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME)));
			c.moveToNext();
			assertEquals("Weekly", c.getString(c.getColumnIndex(Events.TITLE)));
			// The master's rule is upper-cased. Its DTEND becomes DURATION PT1H, the hour between
			// start and end, because Android's calendar provider takes recurring events with a
			// duration.
			assertEquals("FREQ=WEEKLY;COUNT=4", c.getString(c.getColumnIndex(Events.RRULE)));
			assertEquals("PT1H", c.getString(c.getColumnIndex(Events.DURATION)));
			assertEquals(master, c.getString(c.getColumnIndex(Events._SYNC_ID)));
		}
	}


	@Test
	public void roundsTheExceptionDatesOfAnAllDayEvent() throws Exception
	{
		// an exception at a UTC afternoon counts for the next day, here across the end of the month
		writeFeed("holidays.ics", "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nUID:daily\nDTSTART;VALUE=DATE:20270125\nRRULE:FREQ=DAILY;COUNT=10\n"
			+ "EXDATE:20270131T150000Z\nSUMMARY:Daily\nEND:VEVENT\nEND:VCALENDAR\n");
		PaymentStatusUpdater.setFreeTrial(context);
		SubscribedCalendarUris.insertSubscribedCalendar(context, itemId(sectionId(0, "Popular"), "Public holidays"), "Public holidays", 0xff3366cc);
		sync(AccountHelper.getAccount(context));
		try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			// The exception is written as a date only, the day after its UTC date.
			assertEquals("20270201", c.getString(c.getColumnIndex(Events.EXDATE)));
		}
	}


	/**
	 * Returns the id of the first event whose string starts with the title and the separator, or
	 * null. The separator keeps "Labour day" from matching "Labour day (moved)".
	 */
	private static Long idOf(Map<Long, String> events, String title)
	{
		for (Map.Entry<Long, String> event : events.entrySet())
		{
			if (event.getValue().startsWith(title + "|"))
			{
				return event.getKey();
			}
		}
		return null;
	}
}
