/*
 * Checks the sync adapter's parsing rules without any provider: ISO durations, recurrence rule
 * normalisation in lax and strict mode, date-time values with zones and all-day dates, and the
 * attendee and alarm sync objects. Events come from parse, which wraps the given property lines in
 * a calendar envelope before parsing. Tests that flip SyncConfig's static switches set them back
 * in finally, because the switches outlive a single test.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.text.ParseException;

import org.dmfs.alarms.SyncAlarm;
import org.dmfs.alarms.SyncAttendee;
import org.dmfs.icalendar.components.DateTimeProperty;
import org.dmfs.icalendar.components.VAlarm;
import org.dmfs.icalendar.components.VCalendarParser;
import org.dmfs.icalendar.components.VEvent;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.config.SettingsInitializer;
import org.dmfs.recurrence.rules.InvalidRecurrenceRuleException;
import org.dmfs.recurrence.rules.RecurrenceRule;
import org.dmfs.recurrence.rules.RfcMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.text.format.Time;

import external.android.provider.Duration;


@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest
{
	@Test
	public void parsesAndPrintsDurations() throws Exception
	{
		Duration duration = new Duration();
		// One week and two days make 9 days, so the magnitude is (9 * 24 + 3) h 4 min 5 s = 788645
		// s. The leading minus makes it -788645000 ms.
		duration.parse("-P1W2DT3H4M5S");
		assertEquals(-((9 * 24 + 3) * 3600 + 4 * 60 + 5) * 1000L, duration.getMillis());
		// 8 days plus 3661000 ms (1 h 1 min 1 s) prints with the days split into one week and one
		// day.
		duration.setMillis(8 * 86400000L + 3661000L);
		assertEquals("P1W1DT1H1M1S", duration.toString());
		duration.setMillis(0);
		// Zero prints as zero days, not as an empty period.
		assertEquals("P0D", duration.toString());
		try
		{
			// An unknown unit letter must raise ParseException.
			duration.parse("P1X");
			fail();
		}
		catch (ParseException e)
		{
			// expected
		}
	}


	@Test
	public void normalisesRecurrenceRules() throws Exception
	{
		// Lax mode upper-cases names and values and puts FREQ first. It drops the unknown FOO
		// part, keeps the X- part and ignores the trailing semicolon.
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;X-NAME=1",
			new RecurrenceRule("byday=mo,we;freq=weekly;FOO=2;X-NAME=1;", RfcMode.RFC2445_LAX).toString());
		// When both UNTIL and COUNT are given, lax mode keeps UNTIL and drops COUNT.
		assertEquals("FREQ=DAILY;UNTIL=20270101", new RecurrenceRule("FREQ=DAILY;UNTIL=20270101;COUNT=3", RfcMode.RFC2445_LAX).toString());
		// Strict mode must reject each of these: UNTIL with COUNT, a lower-case value, an unknown
		// part and a rule without FREQ.
		for (String invalid : new String[] { "FREQ=DAILY;UNTIL=20270101;COUNT=3", "FREQ=weekly", "FREQ=DAILY;FOO=2", "BYDAY=MO" })
		{
			try
			{
				new RecurrenceRule(invalid, RfcMode.RFC5545_STRICT);
				fail(invalid);
			}
			catch (InvalidRecurrenceRuleException e)
			{
				// expected
			}
		}
	}


	private static VEvent parse(String event) throws Exception
	{
		SettingsInitializer.initialize(RuntimeEnvironment.getApplication());
		// The lines are wrapped in VCALENDAR and VEVENT with CRLF endings, so callers pass only
		// properties, each ending in CRLF. The first VEVENT found is returned.
		VCalendarParser calendar = (VCalendarParser) ParserRegistry.parse(new ContentLineReader(new ByteArrayInputStream(
			("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n" + event + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes()), "UTF-8", 29), 93);
		return (VEvent) calendar.getSubProfilesOfClass(VEvent.class).iterator().next();
	}


	@Test
	public void readsAllDayAndZonedTimes() throws Exception
	{
		// DTSTART is local Berlin time and RECURRENCE-ID the same moment in UTC, one hour behind
		// on the clock, so both convert to the same milliseconds.
		VEvent event = parse("DTSTART;TZID=Europe/Berlin:20270116T153000\r\nDTEND;VALUE=DATE:20270117\r\nRECURRENCE-ID:20270116T143000Z\r\n");
		Time start = ((DateTimeProperty) event.getFirstEntry("DTSTART")).getValue();
		assertEquals("Europe/Berlin", start.timezone);
		assertEquals(1800109800000L, start.toMillis(false));
		Time end = ((DateTimeProperty) event.getFirstEntry("DTEND")).getValue();
		// A DATE value becomes an all-day Time in UTC, at midnight of that date.
		assertTrue(end.allDay);
		assertEquals(Time.TIMEZONE_UTC, end.timezone);
		assertEquals(1800144000000L, end.toMillis(false));
		assertEquals(1800109800000L, ((DateTimeProperty) event.getFirstEntry("RECURRENCE-ID")).getValue().toMillis(false));

		// after 19 January 2038 too, to the millisecond
		assertEquals(2208988800000L, start("DTSTART:20400101T000000Z"));
		// a Windows zone name keeps the offsets of its region
		String[][] zones = { { "Samoa Standard Time", "Pacific/Apia" }, { "Hawaiian Standard Time", "Pacific/Honolulu" },
			{ "Egypt Standard Time", "Africa/Cairo" }, { "South Africa Standard Time", "Africa/Johannesburg" },
			{ "E. Africa Standard Time", "Africa/Nairobi" }, { "Ekaterinburg Standard Time", "Asia/Yekaterinburg" } };
		// Each Windows name must give the same instant as its IANA zone for the same local time;
		// the Windows name serves as the failure message.
		for (String[] zone : zones)
		{
			assertEquals(zone[0], start("DTSTART;TZID=" + zone[1] + ":20270716T120000"), start("DTSTART;TZID=" + zone[0] + ":20270716T120000"));
		}
	}


	private static long start(String dtstart) throws Exception
	{
		// Parses a single DTSTART line and returns its value in UTC milliseconds.
		return ((DateTimeProperty) parse(dtstart + "\r\n").getFirstEntry("DTSTART")).getValue().toMillis(false);
	}


	@Test
	public void removesAnAttendeeTakenFromAnotherEventForGood() throws Exception
	{
		// Attendee sync is switched on for this test only.
		SyncConfig.syncAttendees = true;
		try
		{
			VEvent source = parse("DTSTART:20270116T153000Z\r\nATTENDEE;CN=Ann:mailto:ann@example.com\r\n");
			VEvent target = parse("DTSTART:20270116T153000Z\r\n");
			// The inner SyncAttendee takes the source event's first ATTENDEE, and the outer one
			// pairs it with the target event, which has none.
			SyncAttendee attendee = new SyncAttendee(new SyncAttendee(source, source.getFirstEntry("ATTENDEE"), 1), target);
			attendee.markForRemoval();
			// After removal is marked, two advance calls must leave the target without ATTENDEE
			// entries and the attendee marked deleted.
			attendee.advance();
			attendee.advance();
			assertTrue(target.getEntriesByName("ATTENDEE").isEmpty());
			assertTrue(attendee.isDeleted());
		}
		finally
		{
			SyncConfig.syncAttendees = false;
		}
	}


	@Test
	public void skipsZeroTriggerAlarmsWhenTheSettingSaysSo() throws Exception
	{
		// Runs once with skipping on and once with it off: writeToServer must return false only
		// when skipping is on for this PT0M trigger.
		for (boolean skip : new boolean[] { true, false })
		{
			VEvent event = parse("DTSTART:20270116T153000Z\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:PT0M\r\nEND:VALARM\r\n");
			VAlarm valarm = (VAlarm) event.getSubProfilesOfClass(VAlarm.class).iterator().next();
			SyncAlarm alarm = new SyncAlarm(new SyncAlarm(event, valarm, 1, 1800109800000L), parse("DTSTART:20270116T153000Z\r\n"));
			// The switch is set after the alarm is built and is reset in finally on each pass.
			SyncConfig.skipZeroTriggerAlarms = skip;
			try
			{
				assertEquals(!skip, alarm.writeToServer());
			}
			finally
			{
				SyncConfig.skipZeroTriggerAlarms = false;
			}
		}
	}
}
