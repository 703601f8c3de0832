/*
 * Wraps one VEVENT of a parsed iCalendar object so the sync layer can treat it as a container of
 * typed child values, and writes edits back into it. On the read side getCallbacks and isCompleted
 * run parseVEvent once. It turns each recognized content line into a keyed text, int, boolean,
 * time or time-list value, an attendee or an alarm in the inherited properties list. On the write
 * side the sync-element constructor, apply, wrap and register add or flag children and set
 * changed; advance then strips the managed lines and rebuilds them from the children, normalizing
 * all-day times and updating SEQUENCE, DTSTAMP and LAST-MODIFIED. syncState, changed, deleted and
 * recurrenceId connect these steps, and a non-null recurrenceId makes getETag and getKey append
 * the recurrence time in millis.
 */
package org.dmfs.alarms;

import android.text.TextUtils;
import android.text.format.Time;

import external.android.provider.Duration;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.dmfs.caldav.syncadapter.SyncConfig;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.icalendar.components.DateListProperty;
import org.dmfs.icalendar.components.DateTimeProperty;
import org.dmfs.icalendar.components.IcalProperty;
import org.dmfs.icalendar.components.RecurrenceRuleProperty;
import org.dmfs.icalendar.components.TextProperty;
import org.dmfs.icalendar.components.UtcTime;
import org.dmfs.icalendar.components.VAlarm;
import org.dmfs.icalendar.components.VCalendarParser;
import org.dmfs.icalendar.components.VEvent;
import org.dmfs.recurrence.rules.InvalidRecurrenceRuleException;
import org.dmfs.recurrence.rules.RecurrenceRule;
import org.dmfs.recurrence.rules.RfcMode;
import org.dmfs.callback.Session;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.AlarmElement;
import org.dmfs.sync.element.typed.BooleanElement;
import org.dmfs.sync.element.typed.ContainerElement;
import org.dmfs.sync.element.typed.IdentifiedElement;
import org.dmfs.sync.element.typed.IntElement;
import org.dmfs.sync.element.typed.TextElement;
import org.dmfs.sync.element.typed.TimeElement;
import org.dmfs.sync.element.typed.TimeListElement;
import org.dmfs.text.StringUtils;
import org.dmfs.values.SyncBoolValue;
import org.dmfs.values.SyncIntValue;
import org.dmfs.values.SyncTextValue;
import org.dmfs.values.SyncTimeListValue;
import org.dmfs.values.SyncTimeValue;

/**
 * Each instance handles one VEVENT, either a master event or an override of one occurrence;
 * isCompleted and isCollection are true only for the latter, that is once a recurrence id has been
 * read, derived or taken from a child.
 */
public final class VEventAdapter extends SyncEntity implements ContainerElement
{

    /**
     * Reference time to detect events with that time as recurrence id.
     */
    private final static Time REFERENCE_TIME = new Time(Time.TIMEZONE_UTC);

    /**
     * Parsed once at class load. parseVEvent assigns this shared instance as recurrence id to a
     * cancelled event that has no RRULE, RDATE or RECURRENCE-ID, and advance compares the written
     * recurrence id against it to drop that RECURRENCE-ID line again.
     */
    static
    {
        REFERENCE_TIME.parse("19720523T231447Z");
    }

    /** a pattern to identify mailto ORGANIZER addresses */
    private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

    /**
     * Set from the zone of DTSTART while parsing and overwritten from the TIMEZONE child during
     * advance.
     */
    public String timezone;
    /**
     * Bare organizer address. parseVEvent prefers a non-empty EMAIL parameter over the property
     * value and then strips a mailto: prefix in any letter case; advance replaces it when the
     * ORGANIZER child holds a different non-empty value.
     */
    public String organizer = null;
    /**
     * Set at the start of the first real parse, so parseVEvent runs its loop at most once per
     * adapter.
     */
    private boolean parsed = false;
    /**
     * Attendees also held in properties. register takes an attendee out of this list while it
     * stays in properties, so hasOtherAttendee only scans attendees not yet removed.
     */
    private final List<SyncAttendee> attendees = new ArrayList<SyncAttendee>();

    /**
     * Exposed through getVersion. Starts at 5; the sync-element constructor sets 6, a commit in
     * advance sets 6 and markCommitted sets 1 when nothing is pending. parseVEvent does nothing
     * while it is 6 and advance skips the commit while it is 4.
     */
    private int syncState = 5;
    /**
     * The calendar that holds vEvent. isDeleted clears both for an empty adapter; afterwards
     * parseVEvent returns at once and setUid does nothing.
     */
    private VCalendarParser calendarEntity = null;
    private VEvent vEvent = null;
    /**
     * Prefix of the ETag and key. A null value makes advance treat the event as new and add
     * CREATED instead of raising SEQUENCE.
     */
    private String uidBase = null;
    /**
     * Filled from the calendar's name during parsing when empty; compared by isNewerThan.
     */
    private String name = null;
    /**
     * Non-null marks an override instance. It comes from RECURRENCE-ID, from REFERENCE_TIME for a
     * lone cancelled event, or from the RECURRENCE_ID child during advance.
     */
    private Time recurrenceId = null;
    /**
     * Taken from the IS_ORIG_ALLDAY child in advance, in the same pass that writes DTSTART, so the
     * order of children in properties decides which value the START step sees. When true, start,
     * end and a computed end are moved to UTC.
     */
    private boolean recurrenceAllDay = false;
    private boolean allDay = false;
    /**
     * Set by markForRemoval; the next advance detaches the VEVENT from its calendar and clears
     * this flag.
     */
    private boolean deleted = false;
    /**
     * Pending-change flag set by apply, wrap, register, markDirty and markForRemoval. advance also
     * ORs the children's dirty flags into it and resets it whenever it returns true.
     */
    private boolean changed = false;

    /**
     * Builds an adapter for a new event from a sync container. The container's ETag becomes
     * uidBase, a new VEVENT profile is created, flagged as changed and attached to the calendar,
     * and apply wraps each child of the container. syncState is 6 before apply runs, so
     * parseVEvent never reads this fresh VEVENT and all child values come from apply.
     */
    public VEventAdapter(SyncElement syncElement, VCalendarParser calendarEntity) throws IOException, InstantiationException
    {
        if (!(syncElement instanceof ContainerElement))
        {
            throw new IOException("incompatible syncClass");
        }

        uidBase = ((ContainerElement) syncElement).getETag();

        this.calendarEntity = calendarEntity;

        if (vEvent == null)
        {
            vEvent = (VEvent) ParserRegistry.createProfile("VEVENT");
            changed = true;
        }

        this.calendarEntity.addSubProfile(this.vEvent);
        syncState = 6;
        apply(syncElement);
    }

    /**
     * Create an adapter for an existing VEvent.
     */
    public VEventAdapter(VCalendarParser calendarEntity, VEvent vEvent, String uidBase, String name, int syncState)
    {
        // Nothing is parsed here; the VEVENT's lines become children on the first getCallbacks or
        // isCompleted call, and only if syncState is not 6.
        this.uidBase = uidBase;
        this.name = name;
        this.calendarEntity = calendarEntity;
        this.vEvent = vEvent;
        this.syncState = syncState;
    }

    /**
     * Normalizes an all-day time in place and returns the same object, so every holder of that
     * Time sees the change. Times that are not all-day, and all-day times already at 00:00:00 UTC,
     * pass through untouched.
     */
    private static Time fixAllDayTime(Time time)
    {
        // The block runs for an all-day time that has a clock part or a non-UTC zone, and logs it
        // as an error before repairing it.
        if (time.allDay && (time.hour != 0 || time.minute != 0 || time.second != 0 || !Time.TIMEZONE_UTC.equals(time.timezone)))
        {
            DebugLog.error("org.dmfs.icalendaradapter.VEventAdapter", StringUtils.join("  ", new String[] { "invalid allday event ", "hour:", Integer.toString(time.hour), "minute:", Integer.toString(time.minute), "seconds:", Integer.toString(time.second), "tz:", time.timezone }));

            if (time.hour != 0 || time.minute != 0 || time.second != 0)
            {
                // not 00:00:00
                if (!Time.TIMEZONE_UTC.equals(time.timezone))
                {
                    // not UTC, switch to UTC

                    // clear the allDay flag while switching the timezone
                    time.allDay = false;
                    DebugLog.verbose("org.dmfs.icalendaradapter.VEventAdapter", "switching " + time.format2445() + " from " + time.timezone + " to " + Time.TIMEZONE_UTC);
                    // Worked case: an all-day 23:30 in a zone one hour ahead of UTC becomes 22:30
                    // UTC here, and the rounding below turns 22 + 12 = 34 into the next date at
                    // 00:00.
                    time.switchTimezone(Time.TIMEZONE_UTC);
                    DebugLog.verbose("org.dmfs.icalendaradapter.VEventAdapter", "time is now " + time.format2445());
                    // restore allDay flag
                    time.allDay = true;
                }

                // Times in UTC are rounded to the nearest date. For example, 13:00 gives 13 + 12 =
                // 25, which is not below 24, so the date moves to the next day; 10:00 gives 22 and
                // keeps its date. time.set(day, month, year) doesn't normalize an overflowing day, so
                // normalize follows it.
                if (time.hour != 0 || time.minute != 0 || time.second != 0)
                {
                    // we have UTC but not 00:00:00

                    // add a day if the time is 12:00:00 or later
                    int addDay = (time.hour + 12 < 24) ? 0 : 1;

                    // migrate everything to 00:00:00
                    time.hour = 0;
                    time.minute = 0;
                    time.second = 0;
                    // set the date, including the extra day if needed
                    time.set(time.monthDay + addDay, time.month, time.year);
                    time.normalize(true);
                }
            }
            // An all-day time already at 00:00:00 in another zone reaches this line directly; only
            // the zone field is set, so its date stays the same.
            time.timezone = Time.TIMEZONE_UTC;
            DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday event " + time.format2445());
        }

        return time;
    }

    private static void fixExceptionTimezones(List<Time> exdateList, String timezone)
    {
        // Turns each non-all-day EXDATE or RDATE entry into an all-day UTC date, in place.
        // timezone is the event's DTSTART zone and only serves to test whether an entry falls on
        // midnight locally.
        for (Time time : exdateList)
        {
            // Entries already flagged all-day keep their own zone and fields.
            if (!time.allDay)
            {
                // check if the time is not 00:00:00
                if (time.hour != 0 || time.minute != 0 || time.second != 0)
                {
                    // remember the real timezone
                    String realTimeZone = time.timezone;
                    // switch to the local timezone
                    time.switchTimezone(timezone);
                    // check if this is still not 00:00:00 in the local timezone
                    if (time.hour != 0 || time.minute != 0 || time.second != 0)
                    {
                        // local time isn't 00:00:00 - switch to UTC
                        time.switchTimezone(Time.TIMEZONE_UTC);

                        // add a day if the time is 12:00:00 or later
                        int addDay = (time.hour + 12 < 24) ? 0 : 1;

                        // migrate everything to 00:00:00
                        time.hour = 0;
                        time.minute = 0;
                        time.second = 0;
                        // set the date, including the extra day if needed
                        time.set(time.monthDay + addDay, time.month, time.year);
                        time.normalize(true);
                    }
                }

                // Every non-all-day entry ends here. Midnight in its own zone keeps its date, and
                // midnight in the event zone keeps that local date, so 23:00 UTC in a zone one
                // hour ahead keeps the next day. Otherwise the UTC rounding above applies, where
                // 18:00 gives 18 + 12 = 30 and moves one day forward.
                time.allDay = true;
                time.timezone = Time.TIMEZONE_UTC;
                DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday exception " + time.format2445());
            }
        }
    }

    /**
     * Check if we know of other attendees than the given one.
     * 
     * @param exemption
     *            An email address to ignore.
     * @return <code>true</code> if there's any other attendee, <code>false</code> otherwise.
     */
    private boolean hasOtherAttendee(String exemption)
    {
        for (SyncAttendee attendee : attendees)
        {
            // An attendee counts only if it is non-null, its version is not 4, it is not marked
            // for removal and its uid differs from exemption. A null exemption makes the result
            // false whatever the list holds.
            if (attendee != null && attendee.getVersion() != 4 && !attendee.markedForRemoval && exemption != null && !exemption.equals(attendee.getUid()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Parse the VEvent and generate required sub elements.
     */
    @SneakyThrows
    private void parseVEvent()
    {
        // Parsing runs at most once per adapter. It is skipped when syncState is 6, which covers
        // adapters built from a sync element and events already committed, and when the VEvent was
        // released by isDeleted. parsed is set before the loop, so a failure below is not retried on
        // the next call.
        if (vEvent == null || syncState == 6 || parsed)
        {
            return;
        }

        if (TextUtils.isEmpty(name))
        {
            // Without an explicit name, the adapter takes the calendar's name; getName and
            // isNewerThan use this value.
            name = calendarEntity.getName();
        }

        parsed = true;

        // Attendees are collected anew from the ATTENDEE lines below.
        attendees.clear();

        ArrayList<Time> exceptionDates = null;
        ArrayList<Time> recurrenceDates = null;
        ArrayList<String> rules = null;
        Time start = null;
        Time end = null;

        // Defaults for a missing STATUS or CLASS. Neither is reset per line, so an unrecognized
        // value is stored as the last recognized one, or as the default. status also decides the
        // cancelled-event check after the loop.
        int status = 1;
        int privacy = 0;
        // Without a DTSTART line the event is rejected after the loop with a checked exception
        // that SneakyThrows lets escape unchecked.
        boolean hasDTStart = false;

        // Names are matched case-insensitively and unknown lines are skipped. Properties that
        // appear several times are passed to the add helpers once per line.
        for (ContentLineHolder line : vEvent.getEntries())
        {
            if ("DTSTART".equalsIgnoreCase(line.getName()))
            {
                // time when this event starts
                start = ((DateTimeProperty) line).getValue();

                addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
                // The all-day flag of DTSTART decides below whether EXDATE and RDATE entries are
                // converted. advance later overwrites it from the IS_ALLDAY value.
                allDay = start.allDay;
                addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", allDay);
                timezone = start.timezone;
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
                hasDTStart = true;
            }
            else if ("DTEND".equalsIgnoreCase(line.getName()))
            {
                // time when this event ends
                end = ((DateTimeProperty) line).getValue();
                addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
            }
            else if ("DURATION".equalsIgnoreCase(line.getName()))
            {
                // the duration of this event
                String duration = ((TextProperty) line).getValue();
                // DURATION is kept as text here; advance parses it only when writing the event
                // back.
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", new String(duration));
            }
            else if ("DESCRIPTION".equalsIgnoreCase(line.getName()))
            {
                // event description
                String description = ((TextProperty) line).getValue();
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(description));
            }
            else if ("UID".equalsIgnoreCase(line.getName()))
            {
                // UID goes to the inherited uid field, not into a child value.
                uid = new String(((TextProperty) line).getValue());
            }
            else if ("EXDATE".equalsIgnoreCase(line.getName()))
            {
                // list of exception dates
                if (exceptionDates == null)
                {
                    exceptionDates = new ArrayList<Time>();
                }
                // All EXDATE lines are merged into one list, which becomes a single EXDATE list
                // value after the loop.
                exceptionDates.addAll(((DateListProperty) line).getValue());
            }
            else if ("RECURRENCE-ID".equalsIgnoreCase(line.getName()))
            {
                // special treatment for this property. We use it to identify the
                // exception itself
                recurrenceId = ((DateTimeProperty) line).getValue();
                // IS_ORIG_ALLDAY copies the recurrence id's own all-day flag; fixRecurrenceId
                // records it as true instead.
                addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
                addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
            }
            else if ("SUMMARY".equalsIgnoreCase(line.getName()))
            {
                // event title aka summary
                String summary = ((TextProperty) line).getValue();
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(summary));
            }
            else if ("RRULE".equalsIgnoreCase(line.getName()))
            {
                // list of recurrence rules
                String rule = ((RecurrenceRuleProperty) line).getValue().replaceAll(" ", "");

                // Spaces were stripped above and a leading RRULE: prefix is cut here, so
                // 'RRULE:FREQ=DAILY; COUNT=3' becomes 'FREQ=DAILY;COUNT=3' before parsing.
                if (rule.startsWith("RRULE:"))
                {
                    rule = rule.substring(6);
                }

                try
                {
                    // parse the recurrence rule according to the current strictness
                    RecurrenceRule parsedRule = new RecurrenceRule(rule, SyncConfig.strictRules ? RfcMode.RFC5545_STRICT : RfcMode.RFC2445_LAX);
                    // The stored text is what RecurrenceRule.toString produces, not the received
                    // form.
                    if (rules == null)
                    {
                        rules = new ArrayList<String>();
                    }
                    // add the rule to the list of rules
                    rules.add(parsedRule.toString());
                }
                catch (InvalidRecurrenceRuleException e)
                {
                    if (SyncConfig.strictRules)
                    {
                        // Through SneakyThrows this escapes parseVEvent unchecked, so
                        // getCallbacks, isCompleted and getETag can throw it. In lax mode the rule
                        // is only logged and dropped.
                        throw new AlarmWrappedException("invalid RRULE '" + rule + "' in '" + uidBase + "'", e);
                    }
                    else
                    {
                        DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid RRULE '" + rule + "' in '" + uidBase + "'");
                    }
                }
            }
            else if ("RDATE".equalsIgnoreCase(line.getName()))
            {
                // list of recurrence dates
                if (recurrenceDates == null)
                {
                    recurrenceDates = new ArrayList<Time>();
                }

                recurrenceDates.addAll(((DateListProperty) line).getValue());
            }
            else if ("EXRULE".equalsIgnoreCase(line.getName()))
            {
                // list of exception rules
                String exrule = ((RecurrenceRuleProperty) line).getValue();
                // Unlike RRULE, an EXRULE is passed on without validation.
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", new String(exrule));
            }
            else if ("LOCATION".equalsIgnoreCase(line.getName()))
            {
                // event location
                String location = ((TextProperty) line).getValue();
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(location));
            }
            else if ("ORGANIZER".equalsIgnoreCase(line.getName()))
            {
                // event organizer
                organizer = new String(((TextProperty) line).getValue());

                // check for EMAIL property
                String emailStr = ((TextProperty) line).getParameter("EMAIL");
                if (!TextUtils.isEmpty(emailStr))
                {
                    organizer = emailStr;
                }

                // The mailto match runs on whichever value won, so 'MAILTO:x' as the value and
                // 'mailto:x' as the EMAIL parameter both end up as 'x'.
                Matcher mailtoMatcher = MAILTO_PATTERN.matcher(organizer);
                if (mailtoMatcher.find())
                {
                    organizer = mailtoMatcher.group(1);
                }

                DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "loaded organizer: " + organizer);
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
            }
            else if ("TRANSP".equalsIgnoreCase(line.getName()))
            {
                // visibility
                int visibility = "TRANSPARENT".equalsIgnoreCase(((TextProperty) line).getValue()) ? 1 : 0;
                // TRANSPARENT maps to 1; any other value, OPAQUE included, maps to 0.
                addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", visibility);
            }
            else if ("CLASS".equalsIgnoreCase(line.getName()))
            {
                // privacy

                if ("PRIVATE".equalsIgnoreCase(((TextProperty) line).getValue()))
                {
                    privacy = 2;
                }
                else if ("PUBLIC".equalsIgnoreCase(((TextProperty) line).getValue()))
                {
                    privacy = 3;
                }
                else if ("CONFIDENTIAL".equalsIgnoreCase(((TextProperty) line).getValue()))
                {
                    privacy = 1;
                }

                // Mapping: CONFIDENTIAL 1, PRIVATE 2, PUBLIC 3. advance maps these back and writes
                // no CLASS line for 0.
                addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
            }
            else if ("STATUS".equalsIgnoreCase(line.getName()))
            {
                // event status

                // no status maps to default

                if ("TENTATIVE".equalsIgnoreCase(((TextProperty) line).getValue()))
                {
                    status = 0;
                }
                else if ("CONFIRMED".equalsIgnoreCase(((TextProperty) line).getValue()))
                {
                    status = 1;
                }
                else if ("CANCELLED".equalsIgnoreCase(((TextProperty) line).getValue()))
                {
                    status = 2;
                }

                // Mapping: TENTATIVE 0, CONFIRMED 1, CANCELLED 2, which advance turns back into
                // STATUS text.
                addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
            }
            else if ("ATTENDEE".equalsIgnoreCase(line.getName()) && SyncConfig.syncAttendees)
            {
                // an attendee

                SyncAttendee entry = new SyncAttendee(vEvent, line, syncState);
                // The attendee is exposed through properties and scanned by hasOtherAttendee
                // through attendees. With SyncConfig.syncAttendees off, ATTENDEE lines fall
                // through and are ignored.
                properties.add(entry);
                attendees.add(entry);
            }
        }

        if (!hasDTStart)
        {
            throw new Exception("invalid event or exception found in " + uidBase);
        }

        if (exceptionDates != null)
        {
            // Exception dates are converted only when DTSTART is all-day, using DTSTART's zone to
            // judge midnight.
            if (allDay)
            {
                fixExceptionTimezones(exceptionDates, start.timezone);
            }

            addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exceptionDates);
        }

        if (recurrenceDates != null && rules != null)
        {
            // workaround for Android issue #46546: add an UNTIL far in the future to all open-ended rules
            DebugLog.info("org.dmfs.icalendaradapter.VEventAdapter", "Workaround for Android issue #46546 triggered");

            // The workaround only runs when the event has both RDATE and RRULE lines.
            for (int i = 0, count = rules.size(); i < count; ++i)
            {
                // The upper-cased copy is stored only for rules that get the extra UNTIL; rules
                // with COUNT or UNTIL keep the parser's form. advance cuts this UNTIL again before
                // writing RRULE lines.
                String rule = rules.get(i).toUpperCase(Locale.ENGLISH);
                if (!rule.contains(";COUNT=") && !rule.contains(";UNTIL="))
                {
                    rules.set(i, rule + ";UNTIL=21130215T172315Z");
                    DebugLog.verbose("org.dmfs.icalendaradapter.VEventAdapter", "changed RRULE " + rule + " to " + rule + ";UNTIL=21130215T172315Z");
                }
            }
        }

        // RDATE and RRULE are exposed only for a master event; an override with RECURRENCE-ID
        // reads them but drops them here.
        if (recurrenceId == null && recurrenceDates != null)
        {
            if (allDay)
            {
                fixExceptionTimezones(recurrenceDates, start.timezone);
            }

            addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", recurrenceDates);
        }

        if (recurrenceId == null && rules != null)
        {
            // Several rules are joined with newlines into one text value; advance splits on
            // newlines and writes one RRULE line each.
            addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", StringUtils.join("\n", rules));
        }

        if (recurrenceId == null && rules == null && recurrenceDates == null && status == 2)
        {
            // there is no RRULE, RDATE, RECURRENCE-ID but a CANCELLED event -> we assume that it's an override object
            recurrenceId = REFERENCE_TIME;
            addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
            addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
        }

        Set<Profile> subSets = vEvent.getSubProfilesOfClass(VAlarm.class);
        if (subSets != null)
        {
            // Each VALARM sub-profile becomes a SyncAlarm bound to this VEVENT and given the event
            // start in millis. An alarm whose creation throws AlarmException or a runtime
            // exception is logged and left out, so one bad alarm does not stop the others.
            for (Profile p : subSets)
            {
                try
                {
                    long startMillis = start.toMillis(false);
                    // the end time is evaluated but not passed to the alarm
                    if (end != null)
                    {
                        end.toMillis(false);
                    }
                    else
                    {
                        start.toMillis(false);
                    }
                    SyncAlarm alarm = new SyncAlarm(vEvent, (VAlarm) p, syncState, startMillis);
                    properties.add(alarm);
                }
                catch (AlarmException e)
                {
                    DebugLog.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
                }
                catch (RuntimeException e)
                {
                    DebugLog.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
                }
            }
        }
        return;
    }

    @Override
    public String getName()
    {
        // Stays null for adapters built from a sync element, since they are not parsed. Otherwise
        // it holds the passed name or, after parsing, the calendar's name.
        return name;
    }

    @Override
    public void setUid(String uid) throws ProcessingException
    {
        // The UID line and the inherited uid field are updated together; once isDeleted has
        // released the VEVENT, neither changes.
        if (vEvent != null)
        {
            vEvent.replaceEntry(VEvent.create("", "UID", uid));
            this.uid = uid;
        }
    }

    @Override
    public void put(String mimeType, String data)
    {
        // No-op; content enters through apply, wrap and register instead.
        return;
    }

    @Override
    public void setItems(List items)
    {
        return;
    }

    @Override
    public void apply(SyncElement container) throws IOException
    {
        // The container must be a ContainerElement and is then read as a Session for its
        // callbacks. changed is set even when there are no children, and children of types wrap
        // does not know are skipped.
        if (!(container instanceof ContainerElement))
        {
            throw new IOException("incompatible syncclass");
        }

        changed = true;
        SyncElement[] childCallbacks = ((Session) container).getCallbacks();
        for (SyncElement element : childCallbacks)
        {
            wrap(element);
        }
    }

    @Override
    public boolean hasFlag(int flag)
    {
        // Holds only for 0 and 1, because any other bit set in flag is lost by the mask.
        return (flag & 1) == flag;
    }

    @Override
    public String getUid()
    {
        // Returns the TIMEZONE child's value. The result is null as soon as a true IS_ALLDAY child
        // is met, wherever it sits; otherwise it is the last TIMEZONE value, or null when there is
        // none.
        String timezone = null;
        for (SyncElement property : properties)
        {
            if (property instanceof SyncTextValue)
            {
                SyncTextValue textValue = (SyncTextValue) property;
                if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(textValue.key))
                {
                    timezone = textValue.value;
                }
            }
            else if (property instanceof SyncBoolValue)
            {
                SyncBoolValue boolValue = (SyncBoolValue) property;
                if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(boolValue.key) && boolValue.value)
                {
                    return null;
                }
            }
        }
        return timezone;
    }

    @Override
    public boolean supports(int flags)
    {
        // True for 0, 1, 4 and 5, the only values with no bits outside the mask 5.
        return ((flags & 5) == flags);
    }

    /**
     * True only for an entity reporting version 1 that has the same ETag and name; computing the
     * ETag may parse the VEVENT first.
     */
    @Override
    public boolean isNewerThan(SyncElement entity)
    {
        // isEquivalentTo checks the ContainerElement type first, which keeps the cast after it from
        // failing.
        return entity.getVersion() == 1 && isEquivalentTo(entity) && TextUtils.equals(name, ((ContainerElement) entity).getName());
    }

    /**
     * Commits pending changes into the VEVENT and reports whether the adapter did or holds
     * committed work. A deleted adapter only detaches its VEVENT. Otherwise, unless syncState is
     * 4, the children's flags are folded into changed and, if it is set, the managed lines are
     * rebuilt. It returns true when changed is set or syncState is 6, clearing changed; after a
     * commit syncState stays 6, so later calls keep returning true until markCommitted changes it.
     */
    @Override
    public boolean advance() throws InstantiationException, ProcessingException, UnsupportedValueException
    {
        if (deleted)
        {
            // Deletion wins over edits: no lines are rebuilt and changed is cleared, so the return
            // depends on syncState alone.
            if (calendarEntity != null && vEvent != null)
            {
                calendarEntity.removeSubProfile(vEvent);
            }
            deleted = false;
            changed = false;
        }
        else
        {
            if (syncState != 4)
            {
                // Alarms and attendees count when changed or flagged for removal, and value
                // children count when dirty. SyncTimeListValue children have no branch here.
                for (SyncElement property : properties)
                {
                    if (property instanceof SyncAlarm)
                    {
                        changed |= ((SyncAlarm) property).changed || ((SyncAlarm) property).deleted;
                    }
                    if (property instanceof SyncAttendee)
                    {
                        changed |= ((SyncAttendee) property).dirty || ((SyncAttendee) property).markedForRemoval;
                    }
                    else if (property instanceof SyncTextValue)
                    {
                        changed |= ((SyncTextValue) property).dirty;
                    }
                    else if (property instanceof SyncIntValue)
                    {
                        changed |= ((SyncIntValue) property).dirty;
                    }
                    else if (property instanceof SyncBoolValue)
                    {
                        changed |= ((SyncBoolValue) property).dirty;
                    }
                    else if (property instanceof SyncTimeValue)
                    {
                        changed |= ((SyncTimeValue) property).dirty;
                    }
                }

                if (changed)
                {
                    DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "committing VEvent " + uidBase);
                    Time start = null;
                    Time end = null;
                    int status = 1;
                    int visibility = 0;
                    String durationStr = null;
                    boolean organizerChanged = false;
                    // Every line rebuilt from children is removed first, so an empty or missing
                    // child leaves its property out. UID, ORGANIZER, ATTENDEE, SEQUENCE and any
                    // unlisted lines stay in place.
                    vEvent.removeEntriesByName("SUMMARY");
                    vEvent.removeEntriesByName("DESCRIPTION");
                    vEvent.removeEntriesByName("CLASS");
                    vEvent.removeEntriesByName("EXDATE");
                    vEvent.removeEntriesByName("EXRULE");
                    vEvent.removeEntriesByName("RDATE");
                    vEvent.removeEntriesByName("RRULE");
                    vEvent.removeEntriesByName("DTSTART");
                    vEvent.removeEntriesByName("DURATION");
                    vEvent.removeEntriesByName("DTEND");
                    vEvent.removeEntriesByName("LOCATION");
                    vEvent.removeEntriesByName("RECURRENCE-ID");
                    vEvent.removeEntriesByName("STATUS");
                    vEvent.removeEntriesByName("TRANSP");

                    // Start, end, duration, status and visibility are also kept in locals, because
                    // the DTEND or DURATION choice and the cancelled-event TRANSP step after the
                    // loop need them together.
                    for (SyncElement property : properties)
                    {
                        if (property instanceof SyncAlarm)
                        {
                            ((SyncAlarm) property).writeToServer();
                        }
                        else if (property instanceof SyncAttendee)
                        {
                            ((SyncAttendee) property).advance();
                        }
                        else if (property instanceof SyncTextValue)
                        {
                            SyncTextValue textValue = (SyncTextValue) property;
                            // Empty description, title, location and EXRULE values write no line,
                            // which leaves that property absent.
                            if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(textValue.key))
                            {
                                if (!TextUtils.isEmpty(textValue.value))
                                {
                                    vEvent.addEntry(VEvent.create("", "DESCRIPTION", textValue.value == null ? "" : textValue.value));
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(textValue.key))
                            {
                                // add the SUMMARY field
                                if (!TextUtils.isEmpty(textValue.value))
                                {
                                    vEvent.addEntry(VEvent.create("", "SUMMARY", textValue.value));
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(textValue.key))
                            {
                                // No ORGANIZER line is written here; a differing non-empty value
                                // only updates organizer and sets organizerChanged for the step
                                // after the loop.
                                if (!TextUtils.isEmpty(textValue.value) && (TextUtils.isEmpty(organizer) || !organizer.equals(textValue.value)))
                                {
                                    organizer = textValue.value;
                                    organizerChanged = true;
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(textValue.key))
                            {
                                // add the LOCATION field
                                if (!TextUtils.isEmpty(textValue.value))
                                {
                                    vEvent.addEntry(VEvent.create("", "LOCATION", textValue.value));
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(textValue.key))
                            {
                                // add the EXRULE field
                                if (!TextUtils.isEmpty(textValue.value))
                                {
                                    vEvent.addEntry(VEvent.create("", "EXRULE", textValue.value));
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(textValue.key))
                            {
                                durationStr = textValue.value;
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(textValue.key))
                            {
                                // TIMEZONE only updates the public field; no line is written for
                                // it.
                                timezone = textValue.value;
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(textValue.key))
                            {
                                // RRULES is a multi value

                                if (!TextUtils.isEmpty(textValue.value))
                                {
                                    // Rules are upper-cased and split on newlines. The UNTIL
                                    // appended while parsing is cut out, so 'FREQ=WEEKLY' plus
                                    // that suffix is stored as 'FREQ=WEEKLY'.
                                    for (String rule : textValue.value.toUpperCase(Locale.ENGLISH).split("\n"))
                                    {
                                        // remove workaround for Android issue 46546 added before
                                        if (rule.contains(";UNTIL=21130215T172315Z"))
                                        {
                                            DebugLog.verbose("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + rule);
                                            rule = rule.replace(";UNTIL=21130215T172315Z", "");
                                            DebugLog.verbose("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + rule);
                                        }
                                        vEvent.addEntry(VEvent.create("", "RRULE", rule));
                                    }
                                }
                            }
                            // The dirty flag is cleared for every text child, including keys that
                            // wrote nothing above.
                            textValue.dirty = false;

                        }
                        else if (property instanceof SyncTimeValue)
                        {
                            SyncTimeValue timeValue = (SyncTimeValue) property;
                            if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeValue.key))
                            {
                                // fixAllDayTime changes the child's own Time, so the DTSTART line
                                // below, built from timeValue.value, gets the normalized start,
                                // switched to UTC if needed.
                                start = fixAllDayTime(timeValue.value);
                                if (recurrenceAllDay)
                                {
                                    // force the start to UTC, too
                                    start.switchTimezone(Time.TIMEZONE_UTC);
                                }
                                vEvent.addEntry(VEvent.create("", "DTSTART", timeValue.value));
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timeValue.key))
                            {
                                // DTEND is not written yet; after the loop a DURATION child takes
                                // precedence over this end.
                                end = fixAllDayTime(timeValue.value);
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeValue.key))
                            {
                                recurrenceId = fixAllDayTime(timeValue.value);
                            }

                            timeValue.dirty = false;

                        }
                        else if (property instanceof SyncTimeListValue)
                        {
                            SyncTimeListValue timeListValue = (SyncTimeListValue) property;

                            // rdates list
                            if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(timeListValue.key))
                            {
                                // Each date becomes its own line holding a one-element list, and a
                                // null or empty list writes nothing. The dirty flag of list
                                // children is left as it is.
                                if (timeListValue.value != null && timeListValue.value.size() > 0)
                                {
                                    for (Time time : timeListValue.value)
                                    {
                                        // add each date as a separate entry
                                        ArrayList<Time> temp = new ArrayList<Time>();
                                        temp.add(time);
                                        vEvent.addEntry(VEvent.create("", "RDATE", temp));
                                    }
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(timeListValue.key))
                            {
                                if (timeListValue.value != null && timeListValue.value.size() > 0)
                                {
                                    for (Time time : timeListValue.value)
                                    {
                                        // add each date as a separate entry
                                        ArrayList<Time> temp = new ArrayList<Time>();
                                        temp.add(time);
                                        vEvent.addEntry(VEvent.create("", "EXDATE", temp));
                                    }
                                }
                            }
                        }
                        else if (property instanceof SyncBoolValue)
                        {
                            SyncBoolValue boolValue = (SyncBoolValue) property;
                            if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(boolValue.key))
                            {
                                // The later steps read start.allDay, not this field.
                                allDay = boolValue.value;
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(boolValue.key))
                            {
                                recurrenceAllDay = boolValue.value;
                            }
                            boolValue.dirty = false;
                        }
                        else if (property instanceof SyncIntValue)
                        {
                            SyncIntValue intValue = (SyncIntValue) property;
                            if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(intValue.key))
                            {
                                String classValue = "";

                                // Values outside 0 to 3 leave classValue empty like 0, so no CLASS
                                // line is written. The size check keeps at most one CLASS line
                                // when several PRIVACY children exist.
                                switch (intValue.value)
                                {
                                    case 1:
                                        classValue = "CONFIDENTIAL";
                                        break;

                                    case 2:
                                        classValue = "PRIVATE";
                                        break;

                                    case 3:
                                        classValue = "PUBLIC";
                                        break;
                                    case 0:
                                        classValue = "";
                                        break;
                                }

                                if (!TextUtils.isEmpty(classValue) && vEvent.getEntriesByName("CLASS").size() == 0)
                                {
                                    vEvent.addEntry(VEvent.create("", "CLASS", classValue));
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(intValue.key))
                            {
                                String statusValue = "";

                                // 3 is also written as CONFIRMED. Values outside 0 to 3 write no
                                // STATUS line but still count in the cancelled check below.
                                status = intValue.value;

                                DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "event status is " + status);

                                switch (status)
                                {
                                    case 1:
                                        statusValue = "CONFIRMED";
                                        break;

                                    case 2:
                                        statusValue = "CANCELLED";
                                        break;

                                    case 0:
                                        statusValue = "TENTATIVE";
                                        break;
                                    case 3:
                                        statusValue = "CONFIRMED";
                                        break;
                                }
                                if (!TextUtils.isEmpty(statusValue))
                                {
                                    vEvent.addEntry(VEvent.create("", "STATUS", statusValue));
                                }
                            }
                            else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(intValue.key))
                            {
                                visibility = intValue.value;
                                // Each VISIBILITY child writes a TRANSP line: TRANSPARENT for 1,
                                // OPAQUE for anything else.
                                vEvent.addEntry(VEvent.create("", "TRANSP", (visibility == 1) ? "TRANSPARENT" : "OPAQUE"));
                            }

                            intValue.dirty = false;
                        }
                    }

                    // set free/busy if the event was cancelled
                    if ((status == 2) && (visibility != 1))
                    {
                        // visibility holds the last VISIBILITY child, or 0 when there was none, so
                        // a cancelled event without one also ends up TRANSPARENT.
                        vEvent.replaceEntry(VEvent.create("", "TRANSP", "TRANSPARENT"));
                    }

                    // either set DURATION or DTEND
                    if (durationStr != null)
                    {
                        // we received a DURATION
                        Duration duration = new Duration();
                        try
                        {
                            // A DURATION child wins over an END child, whose value is then not
                            // written. An unparsable duration is only printed, so neither DTEND
                            // nor DURATION is written.
                            duration.parse(durationStr);
                            duration.setMillis(duration.getMillis());

                            if (SyncConfig.compatibilityMode)
                            {
                                // replace the duration with a calculated DTEND
                                Time calculatedEnd = new UtcTime(start.timezone);
                                // The end is start plus duration in millis: a 10:00 start with
                                // PT1H30M gives 11:30 in the start's zone. For an all-day start
                                // the result is switched to UTC and cut to 00:00:00, so P1D after
                                // an all-day start lands on the next date.
                                calculatedEnd.set(start.toMillis(false) + duration.getMillis());

                                if (start.allDay)
                                {
                                    calculatedEnd.switchTimezone(Time.TIMEZONE_UTC);
                                    calculatedEnd.allDay = true;
                                    calculatedEnd.hour = 0;
                                    calculatedEnd.second = 0;
                                    calculatedEnd.minute = 0;
                                }
                                else
                                {
                                    // non-allday
                                    if (recurrenceAllDay)
                                    {
                                        // force the end to UTC, too
                                        calculatedEnd.switchTimezone(Time.TIMEZONE_UTC);
                                    }
                                }

                                DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "created DTEND " + calculatedEnd.format2445());

                                vEvent.addEntry(VEvent.create("", "DTEND", calculatedEnd));
                            }
                            else
                            {
                                String newDuration = duration.toString();
                                DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "recreated duration " + newDuration);
                                vEvent.addEntry(VEvent.create("", "DURATION", newDuration));
                            }
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (end != null)
                    {
                        // we received a DTEND
                        if (recurrenceAllDay)
                        {
                            end.switchTimezone(Time.TIMEZONE_UTC);
                        }

                        // This is the END child's own Time, already normalized by fixAllDayTime,
                        // so switching it for recurrenceAllDay also changes the child.
                        vEvent.addEntry(VEvent.create("", "DTEND", end));
                    }

                    // update the last-modified field
                    Time timestamp = new UtcTime(Time.TIMEZONE_UTC);
                    // One timestamp serves LAST-MODIFIED, DTSTAMP and, for new events, CREATED, so
                    // all of them match.
                    timestamp.setToNow();
                    vEvent.replaceEntry(VEvent.create("", "LAST-MODIFIED", timestamp));

                    // update DTSTAMP, should always be UTC
                    vEvent.replaceEntry(VEvent.create("", "DTSTAMP", timestamp));

                    // save the organizer data, if it's changed (or not yet set)
                    if (SyncConfig.syncAttendees
                        && (organizerChanged || vEvent.getEntriesByName("ORGANIZER").size() == 0)
                        && hasOtherAttendee(organizer))
                    {

                        // ORGANIZER is written only with attendee sync on, when the value changed
                        // or no ORGANIZER line exists, and when another active attendee is
                        // present. hasOtherAttendee is false for a null organizer, so contains
                        // below never sees null. A value with @ gets a mailto: prefix; a value
                        // without one is written as it is.
                        DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving organizer: " + "mailto:" + (organizer.contains("@") ? "mailto:" + organizer : organizer));
                        IcalProperty orgProperty = VEvent.create("", "ORGANIZER",
                            ((organizer.contains("@") ? "mailto:" : "") + organizer));
                        vEvent.replaceEntry(orgProperty);

                        // The bare address also goes into the EMAIL parameter, which parseVEvent
                        // prefers when reading the event back.
                        if (SyncConfig.compatibilityMode && organizer.contains("@"))
                        {
                            // add EMAIL attribute
                            orgProperty.setParameter("EMAIL", organizer);
                        }
                    }
                    else if (SyncConfig.syncAttendees && vEvent.getEntriesByName("ATTENDEE").size() == 1 && !hasOtherAttendee(organizer))
                    {
                        // a single attendee and nobody else, drop the ATTENDEE property
                        vEvent.removeEntriesByName("ATTENDEE");
                    }

                    // A null uidBase counts as a new event and gets CREATED. Otherwise SEQUENCE is
                    // read and, outside compatibility mode, written back one higher: 3 becomes 4.
                    // A missing or non-numeric value counts as 0, so the first update writes 1.
                    if (uidBase == null)
                    {
                        // created
                        vEvent.replaceEntry(VEvent.create("", "CREATED", timestamp));
                    }
                    else
                    {
                        // if this event was updated increase the sequence no.
                        ContentLineHolder seq = vEvent.getFirstEntry("SEQUENCE");

                        int seqCount = 0;
                        try
                        {
                            if (seq != null)
                            {
                                seqCount = Integer.parseInt(((TextProperty) seq).getValue());
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (!SyncConfig.compatibilityMode)
                        {
                            vEvent.replaceEntry(VEvent.create("", "SEQUENCE", Integer.toString((seqCount + 1))));
                        }
                    }

                    // Override instances get their recurrence id written in UTC. A recurrence id
                    // equal to REFERENCE_TIME, as assigned to a lone cancelled event, has its line
                    // removed right after being written.
                    if (isCompleted() && recurrenceId != null)
                    {
                        // write the recurrence id as UTC
                        if (!recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
                        {
                            recurrenceId.switchTimezone(Time.TIMEZONE_UTC);
                        }

                        vEvent.replaceEntry(VEvent.create("", "RECURRENCE-ID", recurrenceId));
                        if (Time.compare(recurrenceId, REFERENCE_TIME) == 0)
                        {
                            // not a RECURRENCE ID event, remove entry
                            vEvent.removeEntriesByName("RECURRENCE-ID");
                        }
                    }

                    // Keeps parseVEvent from re-reading the rebuilt VEVENT and makes later advance
                    // calls return true.
                    syncState = 6;
                }
            }
        }

        if (changed || syncState == 6)
        {
            changed = false;
            return true;
        }
        else
        {
            return false;
        }

    }

    @Override
    public boolean isEquivalentTo(SyncElement entity)
    {
        // The other element must be a ContainerElement with the same ETag. Since override ETags
        // carry the recurrence millis, a master and its overrides that share uidBase do not match.
        return entity instanceof ContainerElement && TextUtils.equals(getETag(), entity.getETag());
    }

    @Override
    public String getHref()
    {
        return null;
    }

    @Override
    public SyncElement wrap(SyncElement syncElement) throws IOException
    {
        // Picks the child type by testing the element's interfaces in this order, so an element
        // implementing several gets the first match. Alarms and attendees are bound to this
        // adapter's VEVENT, and attendees are tracked in attendees too. Any other type returns
        // null and leaves changed as it was.
        SyncElement wrapped = null;
        if (syncElement instanceof AlarmElement)
        {
            wrapped = new SyncAlarm(syncElement, vEvent);
            properties.add(wrapped);
            changed = true;
        }
        else if (syncElement instanceof IdentifiedElement)
        {
            wrapped = new SyncAttendee(syncElement, vEvent);
            properties.add(wrapped);
            attendees.add((SyncAttendee) wrapped);
            changed = true;
        }
        else if (syncElement instanceof BooleanElement)
        {
            wrapped = new SyncBoolValue(syncElement);
            properties.add(wrapped);
            changed = true;
        }
        else if (syncElement instanceof TimeElement)
        {
            wrapped = new SyncTimeValue(syncElement);
            properties.add(wrapped);
            changed = true;
        }
        else if (syncElement instanceof TextElement)
        {
            wrapped = new SyncTextValue(syncElement);
            properties.add(wrapped);
            changed = true;
        }
        else if (syncElement instanceof TimeListElement)
        {
            wrapped = new SyncTimeListValue(syncElement);
            properties.add(wrapped);
            changed = true;
        }
        else if (syncElement instanceof IntElement)
        {
            wrapped = new SyncIntValue(syncElement);
            properties.add(wrapped);
            changed = true;
        }
        return wrapped;
    }

    @Override
    public String getETag()
    {
        // For an override the ETag is uidBase, '@' and the recurrence id in millis, for example
        // 'abc@1000'; otherwise it is uidBase. isCompleted may parse first, so a strict-mode RRULE
        // error can escape from here.
        if (isCompleted())
        {
            return uidBase + "@" + recurrenceId.toMillis(false);
        }
        else
        {
            return uidBase;
        }
    }

    @Override
    public SyncElement unwrap(SyncElement wrapped)
    {
        SyncElement unwrapped = null;
        // Returns the first held child equivalent to the given element, or null. Values removed by
        // register are no longer found, while alarms and attendees flagged for removal still are.
        for (SyncElement property : properties)
        {
            if (property.isEquivalentTo(wrapped))
            {
                unwrapped = property;
                break;
            }
        }
        return unwrapped;
    }

    @Override
    public int getVersion()
    {
        return syncState;
    }

    @Override
    public void register(SyncElement syncElement)
    {
        // Only elements this adapter holds are handled. Alarms stay in properties, flagged
        // deleted, so the next commit can act on them. Attendees are marked and taken out of
        // attendees but stay in properties. Other values are removed outright. Any non-null
        // element sets changed, even one not held here.
        if (properties.contains(syncElement))
        {
            if (syncElement instanceof SyncAlarm)
            {
                SyncAlarm alarm = (SyncAlarm) syncElement;
                DebugLog.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
                alarm.deleted = true;
            }
            else if (syncElement instanceof SyncAttendee)
            {
                ((SyncAttendee) syncElement).markForRemoval();
                attendees.remove(syncElement);
            }
            else
            {
                properties.remove(syncElement);
            }
        }

        changed |= syncElement != null;
    }

    @Override
    public boolean isDeleted()
    {
        // Empty means no deletion or change is pending, syncState is not 6 and every child reports
        // deleted, so an adapter without children counts as empty. The release below cannot be
        // undone: afterwards parseVEvent returns at once and setUid does nothing.
        boolean empty = !deleted && !changed && syncState != 6;
        for (SyncElement property : properties)
        {
            empty &= property.isDeleted();
        }

        // there's neither deletion, nor changes, so release the memory that holds the most data
        if (empty)
        {
            vEvent = null;
            calendarEntity = null;
        }

        return empty;
    }

    @Override
    public SyncElement[] getCallbacks()
    {
        parseVEvent();
        // Parses on first use, then returns a new array of the current children; later changes to
        // properties do not show in it.
        return properties.toArray(new SyncElement[properties.size()]);
    }

    @Override
    public String getKey()
    {
        try
        {
            // Same key as getETag, but an exception thrown while parsing is caught and the plain
            // uidBase is returned.
            if (isCompleted())
            {
                DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "VEvent " + uidBase + "@" + recurrenceId.toMillis(false));
                return uidBase + "@" + recurrenceId.toMillis(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return uidBase;
    }

    @Override
    public boolean isCompleted()
    {
        parseVEvent();

        // Besides getCallbacks, this is the trigger for parseVEvent, so getETag, getKey and
        // isCollection parse too.
        return recurrenceId != null;
    }

    @Override
    public String getContentType()
    {
        // Returns uidBase, the same value getKey falls back to.
        return uidBase;
    }

    @Override
    public void markCommitted()
    {
        // With changed still set the state is kept, so the pending work is committed by the next
        // advance.
        if (!changed)
        {
            syncState = 1;
        }
    }

    /**
     * An exception of a recurring event (it has a RECURRENCE-ID).
     */
    @Override
    public boolean isCollection()
    {
        return isCompleted();
    }

    /**
     * Marks the event for re-upload, as the change of its master requires.
     */
    public void markDirty()
    {
        // dirty is inherited; changed makes the next advance rebuild the VEVENT even when no child
        // is dirty.
        dirty = true;
        changed = true;
    }

    public void markForRemoval()
    {
        // The next advance detaches the VEVENT from its calendar instead of rebuilding it, and
        // isDeleted reports false until then.
        deleted = true;
        changed = true;
    }

    /**
     * Converts a exception recurrence-id into a canonical UTC time with no time (0:00:00 UTC).
     */
    public void fixRecurrenceId()
    {
        if (recurrenceId == null)
        {
            return;
        }

        DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "original recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString() + "  " + recurrenceId.timezone);
        // IS_ORIG_ALLDAY is recorded as true whenever a recurrence id exists, before any
        // conversion.
        addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);

        // A zoned time keeps its local date and loses its clock time without rounding: 23:00 on
        // the 5th in a zone ahead of UTC becomes the 5th at 00:00 UTC.
        if (!recurrenceId.allDay && recurrenceId.timezone != null && !recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
        {
            // non-floating recurrenceId with timezone - change to UTC and remove time
            int month = recurrenceId.month;
            int monthDay = recurrenceId.monthDay;
            int year = recurrenceId.year;
            recurrenceId.clear(Time.TIMEZONE_UTC);
            recurrenceId.set(monthDay, month, year);
            DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
        }
        else if (!recurrenceId.allDay && (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0))
        {
            // floating and has time
            int month = recurrenceId.month;
            int monthDay = recurrenceId.monthDay;
            // A floating time after 12 o'clock moves to the next date: 13:00 on the 31st gives day
            // 32, which normalize rolls into the first of the next month. 12:30 has hour 12 and
            // keeps its date.
            if (recurrenceId.hour > 12)
            {
                ++monthDay;
            }

            int year = recurrenceId.year;
            // clear time and set it to UTC
            recurrenceId.clear(Time.TIMEZONE_UTC);
            recurrenceId.set(monthDay, month, year);

            recurrenceId.normalize(false);

            DebugLog.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
        }
        else
        {
            // no time, make it allDay
            recurrenceId.allDay = true;
        }
    }
}
