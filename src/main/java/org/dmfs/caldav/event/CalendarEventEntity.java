/*
 * Mirrors one calendar event as a flat list of typed values, alarms and attendees, and writes that
 * list back to the calendar provider. An instance is filled either from a provider row (load,
 * which calls readValues and then lets the event store call back addAlarm and addAttendee) or from
 * an incoming sync element (apply, which passes each child through wrap). advance later walks the
 * entries once, collects the value for each key, and through EventStore editors deletes, updates
 * or inserts the event row before writing alarms and attendees. The dirty, deleted, syncState and
 * localId fields carry state between these steps, so load or apply must run before advance.
 */
package org.dmfs.caldav.event;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import external.android.provider.CalendarProvider;
import external.android.provider.Duration;
import external.android.provider.EventColumns;

import org.dmfs.caldav.syncadapter.SyncConfig;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.datetime.DateTimeLists;
import org.dmfs.icalendar.components.TimeZoneMapper;
import org.dmfs.icalendar.components.UtcTime;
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
import org.dmfs.values.SyncBoolValue;
import org.dmfs.values.SyncIntValue;
import org.dmfs.values.SyncTextValue;
import org.dmfs.values.SyncTimeListValue;
import org.dmfs.values.SyncTimeValue;

/**
 * A very special SyncEntity implementation. It bears a mimicry of a internal SyncElement list, and writes the existing elements to the query calculated by the
 * EventStore interface.
 */
public final class CalendarEventEntity implements CursorLoadable, CursorExtendable, ContainerElement, Session {

	/**
	 * Log tag for every DebugLog call in this class.
	 */
	private static final String TAG = "org.dmfs.calendar.Event";

	/**
	 * Source of the editors and writers used to read and write the event row, its alarms and its
	 * attendees.
	 */
	private EventStore eventStore;

	/**
	 * Raw list that holds SyncTextValue, SyncTimeValue, SyncTimeListValue, SyncBoolValue,
	 * SyncIntValue, Alarm and Attendee objects; advance tells them apart by runtime type and then
	 * by key string.
	 */
	private final ArrayList entries = new ArrayList();

	/**
	 * -1 means no provider row is known, so advance inserts through editorBySource instead of
	 * updating by id; a completed delete sets it back to -1.
	 */
	private long localId = -1;

	/**
	 * Set by apply and addExdate, and ORed with each value's own dirty flag in advance; advance
	 * writes the row only while this is true and clears it afterwards.
	 */
	private boolean dirty = false;

	/**
	 * Set by markDeleted; the next advance clears the row instead of writing values.
	 */
	private boolean deleted = false;

	/**
	 * Decoded from the base64 _sync_id column in load, or taken from the element's ETag; for an
	 * exception load replaces it with the original event's source.
	 */
	private String sourceId;

	private String syncUid;

	/**
	 * load sets 4 for a deleted row, 2 when there is no source, 3 for a locally dirty row and 1
	 * otherwise; the element constructor sets 6, addExdate 3 and markRemoved 4; getVersion returns
	 * it.
	 */
	private int syncState;

	/**
	 * A non-empty value marks this event as an exception of a recurring event, which is what
	 * isCollection tests.
	 */
	private String originalSource;

	private boolean synced = false;

	/**
	 * Set by addAlarm when a stored alarm row is read; load then skips adding the empty Alarm
	 * placeholder.
	 */
	private boolean hasExceptions = false;

	/**
	 * True once any attendee's email differs, ignoring case, from the organizer;
	 * getRecurrenceIdOrNull returns null while it is set.
	 */
	private boolean hasAttendees = false;

	/**
	 * Read in readValues before load asks for attendees, because addAttendee compares each
	 * attendee's email against it.
	 */
	private String organizer = null;

	/**
	 * readValues and addExdate both pass this list into a new EXDATE entry; addExdate appends to
	 * it.
	 */
	private List exdates;

	/**
	 * Records that an empty status of a new event was raised to 1 in readValues, so put also
	 * writes eventStatus 1.
	 */
	private boolean statusFixed = false;

	/**
	 * Original instance time of an exception, in UTC; getETag and the exception columns in advance
	 * dereference it whenever isCollection is true.
	 */
	private Time recurrenceId = null;

	private int eventStatus;

	/**
	 * eventStore is assigned before load because load calls readAlarms and readAttendees on it.
	 */
	public CalendarEventEntity(Cursor cursor, EventStore eventStore)
	{
		this.eventStore = eventStore;
		load(cursor);
	}

	/**
	 * The state 6 marks an event that came from a remote element; apply assigns uid and ETag again
	 * from the same element and marks the entity dirty.
	 */
	public CalendarEventEntity(SyncElement element, EventStore eventStore) throws IOException
	{
		if (!(element instanceof ContainerElement))
		{
			throw new IOException("incompatible syncClass");
		}
		this.syncState = 6;
		this.sourceId = element.getETag();
		this.syncUid = element.getName();
		this.eventStore = eventStore;
		apply(element);
	}

	private void addIntValue(String key, int value)
	{
		entries.add(new SyncIntValue(key, value));
	}

	private void addTimeValue(String key, Time value)
	{
		entries.add(new SyncTimeValue(key, value));
	}

	private void addTimeListValue(String key, List value)
	{
		entries.add(new SyncTimeListValue(key, value));
	}

	private void addBoolValue(String key, boolean value)
	{
		entries.add(new SyncBoolValue(key, value));
	}

	private void addTextValue(String key, String value)
	{
		entries.add(new SyncTextValue(key, value));
	}

	@Override
	public final String getName()
	{
		return syncUid;
	}

	/**
	 * Fetch the values that are stored in the event row itself. Alarms and attendees are not included.
	 * 
	 * @param curEvent
	 *            the current row
	 */
	@Override
	public final void readValues(Cursor curEvent)
	{
		// Maps the stored timezone column to an id; null skips the timezone switch further down.
		String timezoneId = TimeZoneMapper.toTimeZoneId(curEvent.getString(curEvent.getColumnIndex("eventTimezone")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezoneId);

		// dtstart is read as text and parsed as UTC milliseconds.
		Time start = new UtcTime("UTC");
		start.set(Long.parseLong(curEvent.getString(curEvent.getColumnIndex("dtstart"))));
		addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);

		Time end;

		// A null or non-numeric dtend throws NumberFormatException, which leaves end null with no
		// END entry, so advance later derives dtend from DURATION or a default.
		try
		{
			end = new UtcTime("UTC");
			end.set(Long.parseLong(curEvent.getString(curEvent.getColumnIndex("dtend"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
		}
		catch (NumberFormatException e)
		{
			end = null;
		}

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", curEvent.getString(curEvent.getColumnIndex("duration")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", curEvent.getString(curEvent.getColumnIndex("description")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", curEvent.getString(curEvent.getColumnIndex("title")));

		organizer = curEvent.getString(curEvent.getColumnIndex("organizer"));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);

		// RDATE and EXDATE text is parsed as date-time lists in UTC.
		List datetimes = DateTimeLists.parse(curEvent.getString(curEvent.getColumnIndex("rdate")), "UTC");

		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", datetimes);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", curEvent.getString(curEvent.getColumnIndex("rrule")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", curEvent.getString(curEvent.getColumnIndex("eventLocation")));

		// Kept in a field as well so that addExdate can append to this list later.
		exdates = DateTimeLists.parse(curEvent.getString(curEvent.getColumnIndex("exdate")), "UTC");

		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", curEvent.getString(curEvent.getColumnIndex("exrule")));

		addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", curEvent.getInt(curEvent.getColumnIndex(EventColumns.PRIVACY)));

		addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", curEvent.getInt(curEvent.getColumnIndex(EventColumns.VISIBILITY)));

		// STATUS is added only for a non-null column; without it advance writes the default status
		// 1.
		if (!curEvent.isNull(curEvent.getColumnIndex("eventStatus")))
		{
			eventStatus = curEvent.getInt(curEvent.getColumnIndex("eventStatus"));
			// State 2 is a new event without a source; under FIX_EMPTY_STATUS a status of 0
			// becomes 1 and statusFixed remembers the change for put.
			if ((syncState == 2) && (eventStatus == 0) && SyncConfig.FIX_EMPTY_STATUS)
			{
				statusFixed = true;
				eventStatus = 1;
			}
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", eventStatus);
		}

		boolean allday;
		if (curEvent.getInt(curEvent.getColumnIndex("allDay")) != 0)
		{
			allday = true;
		}
		else
		{
			allday = false;
		}

		addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", curEvent.getInt(curEvent.getColumnIndex("allDay")) != 0);

		// All-day events flag start and end as all-day, plus every EXDATE and RDATE value that is
		// exactly midnight UTC; values with a time of day stay timed.
		if (allday)
		{
			start.allDay = true;
			if (end != null)
			{
				end.allDay = true;
			}
			for (Time t : (List<Time>) exdates)
			{
				if (t.hour == 0 && t.minute == 0 && t.second == 0 && "UTC".equals(t.timezone) && !t.allDay)
				{
					t.allDay = true;
				}
			}
			for (Time t : (List<Time>) datetimes)
			{
				if (t.hour == 0 && t.minute == 0 && t.second == 0 && "UTC".equals(t.timezone) && !t.allDay)
				{
					t.allDay = true;
				}
			}
		}

		// Only timed events move start and end from UTC into the event's own zone; all-day values
		// keep their UTC fields.
		if (timezoneId != null && !allday)
		{
			start.switchTimezone(timezoneId);
			if (end != null)
			{
				end.switchTimezone(timezoneId);
			}
		}

		try
		{
			// see if we got an exception
			int exceptionTimeIndex = curEvent.getColumnIndex("originalInstanceTime");

			// A recurrence id is built only for exceptions, since load sets originalSource before
			// calling this method.
			if (!curEvent.isNull(exceptionTimeIndex) && originalSource != null)
			{
				recurrenceId = new UtcTime("UTC");
				recurrenceId.set(Long.parseLong(curEvent.getString(exceptionTimeIndex)));

				int origAllday = curEvent.getColumnIndex("originalAllDay");

				// The instance counts as all-day when originalAllDay is non-zero, or when it is
				// empty and this event itself is all-day.
				if ((allday && TextUtils.isEmpty(curEvent.getString(origAllday))) || curEvent.getInt(origAllday) != 0)
				{
					// Example: hour 13 on day 5 becomes midnight of day 6, while hour 12 on day 5
					// stays on day 5, because only hours above 12 round up.
					if (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0)
					{
						/*
						 * Truncate the timestamp to midnight UTC, rounding to the next day if it is past noon.
						 */
						int m = recurrenceId.month;
						int d = recurrenceId.monthDay;
						if (recurrenceId.hour > 12)
						{
							d += 1;
						}

						int y = recurrenceId.year;

						recurrenceId.clear("UTC");
						// normalize carries an overflow such as day 32 of a month into the
						// following month.
						recurrenceId.set(d, m, y);
						recurrenceId.normalize(false);
					}
					recurrenceId.allDay = true;
				}

				DebugLog.debug(TAG, "orig " + curEvent.getString(origAllday) + " allday " + allday + " origallday " + recurrenceId.allDay);

				// IS_ORIG_ALLDAY is true only when the column value equals 1, while the check
				// above accepts any non-zero value.
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", curEvent.getInt(curEvent.getColumnIndex("originalAllDay")) == 1);
			}
			else
			{
				// doesn't make sense to save exceptions without savedExceptionTime
				if (originalSource != null)
				{
					// An exception without an original instance time is logged column by column
					// and gets no RECURRENCE_ID entry.
					DebugLog.debug(TAG, "Invalid event found: Exception without exception time.\nSee below for details:");
					DebugLog.debug(TAG, " ------------ start of event data ------------ ");
					for (int i = 0; i < curEvent.getColumnCount(); i++)
					{
						DebugLog.debug(TAG, curEvent.getColumnName(i) + " : " + curEvent.getString(i));
					}
					DebugLog.debug(TAG, " ------------- end of event data ------------- ");
					return;
				}
				// On a normal event a zero originalInstanceTime only produces a warning.
				if (!curEvent.isNull(exceptionTimeIndex))
				{
					if (curEvent.getLong(exceptionTimeIndex) == 0)
					{
						DebugLog.warn(TAG, "originalInstanceTime with value 0 detected! Event is: '" + curEvent.getString(curEvent.getColumnIndex("title")) + "'");
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			// this can happen if no valid value is saved in the database - just leave it
		}
	}

	/**
	 * Adds an exception date to an existing event.
	 * 
	 * @param date
	 *            the date to exclude, ignored if null
	 */
	public final void addExdate(Time date)
	{
		// A null date changes nothing, so the entity stays clean.
		if (date == null)
		{
			return;
		}
		// With no list yet, a new one is created together with its EXDATE entry so that advance
		// serializes it.
		if (exdates == null)
		{
			exdates = new ArrayList();
			addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
		}
		exdates.add(date);
		// dirty plus state 3 makes the next advance rewrite the row with the extra exclusion.
		dirty = true;
		syncState = 3;
	}

	@Override
	public final void put(String sourceId, String orig) throws IOException
	{
		// When uid and source are unchanged, nothing is written, not even a fixed status.
		if (TextUtils.equals(syncUid, orig) && TextUtils.equals(this.sourceId, sourceId))
		{
			// no change
			return;
		}
		// The new ids are stored in any case; only an existing row (localId not -1) is updated
		// here, while a new row receives them on insert in advance.
		this.syncUid = orig;
		this.sourceId = sourceId;
		if (localId != -1)
		{
			// create editor
			EventEditor editor = eventStore.editorById(localId);

			// generate update query
			ContentProviderOperation.Builder b = editor.update(this.sourceId, syncUid, this.isCollection());

			// if we have a fixed status, we need to update it
			if (statusFixed)
			{
				// The builder comes from the same editor, so the fixed status goes into the same
				// update that commit applies.
				b.withValue("eventStatus", 1);
			}

			editor.commit();
		}
	}

	/**
	 * Intentionally empty; child values only arrive through wrap.
	 */
	@Override
	public final void setItems(List items)
	{
	}

	@Override
	public final void apply(SyncElement element) throws IOException
	{
		// Only container elements can carry the child values this entity needs.
		if (!(element instanceof ContainerElement))
		{
			throw new IOException("incompatible syncclass");
		}
		ContainerElement e = (ContainerElement) element;
		this.syncUid = e.getName();
		this.sourceId = e.getETag();
		// Forces the next advance to write, even if no wrapped value reports itself dirty.
		synced = true;
		dirty = true;
		// For an exception the element's content type holds the original event's source.
		if (e.isCollection())
		{
			this.originalSource = e.getContentType();
		}

		// Each child is wrapped into entries; children of types wrap does not know are dropped.
		SyncElement[] elements = ((Session) element).getCallbacks();

		for (SyncElement elem : elements)
		{
			wrap(elem);
		}
	}

	@Override
	public final boolean hasFlag(int flag)
	{
		// True only for flag values 0 and 2.
		return (flag & 2) == flag;
	}

	public final void markDeleted()
	{
		deleted = true;
		DebugLog.debug(TAG, "removing event " + getETag());
	}

	@Override
	public final void load(Cursor data)
	{
		boolean isDeleted = false;

		// The row id lets advance update and delete by id instead of inserting.
		localId = data.getLong(data.getColumnIndex("_id"));
		String syncId = data.getString(data.getColumnIndex("_sync_id"));

		// A sync id that fails to decode, or whose decoded value does not start with "http", is
		// cleared so that the event is treated as new.
		if (!TextUtils.isEmpty(syncId))
		{
			try
			{
				sourceId = new String(Base64.decode(syncId, Base64.URL_SAFE | Base64.NO_WRAP));

				if (!sourceId.startsWith("http"))
				{
					DebugLog.warn(TAG, "illegal source '" + sourceId + "' in calendar: " + data.getLong(data.getColumnIndex("calendar_id"))
							+ " - assuming new event");
					sourceId = null;
				}
			}
			catch (Exception e)
			{
				DebugLog.warn(TAG, "illegal base-64 '" + syncId + "' in calendar: " + data.getLong(data.getColumnIndex("calendar_id")) + " - assuming new event");
				sourceId = null;
			}
		}

		syncUid = data.getString(data.getColumnIndex(EventColumns.SYNC_UID));

		// Legacy providers have no deleted column, so their rows never count as deleted here.
		if (!CalendarProvider.LEGACY)
		{
			isDeleted = (data.getInt(data.getColumnIndex("deleted")) != 0);
		}

		// A locally dirty row that is not deleted must be uploaded before any remote change is
		// applied.
		final boolean abort = (data.getInt(data.getColumnIndex(EventColumns.DIRTY)) != 0) && !isDeleted && !CalendarProvider.LEGACY;

		// exception of a recurring event
		String origSy = data.getString(data.getColumnIndex(EventColumns.ORIGINAL_SYNC_ID));

		// An exception takes the decoded original sync id as its source; a value that does not
		// decode aborts the load with IllegalArgumentException.
		if (!TextUtils.isEmpty(origSy))
		{
			try
			{
				originalSource = new String(Base64.decode(origSy, Base64.URL_SAFE | Base64.NO_WRAP));
				sourceId = originalSource;
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + origSy + " Source " + sourceId, e);
			}
		}

		// The first matching case wins: deleted gives 4, no source 2, dirty 3, anything else 1;
		// for example a row with a valid source and DIRTY 1 gets 3.
		syncState = isDeleted ? 4 : TextUtils.isEmpty(sourceId) ? 2 : abort ? 3 : 1;

		// readValues runs after syncState and originalSource are set, since the status fix and the
		// recurrence id depend on them.
		readValues(data);
		synced = true;
		// The store calls back addAlarm for each stored alarm, which can set hasExceptions.
		eventStore.readAlarms(localId, (CursorLoadable) this);
		// add a placeholder for alarms
		if (!hasExceptions && SyncConfig.SUPPORT_ALARMS)
		{
			// The empty Alarm is only added when no stored alarm was read.
			entries.add(new Alarm());
		}
		if (SyncConfig.SUPPORT_ORGANIZER)
		{
			// Attendees are read after readValues so that organizer is already known in
			// addAttendee.
			eventStore.readAttendees(localId, (CursorExtendable) this);
		}
		DebugLog.debug(TAG, "load event " + localId + ": " + sourceId + " - " + syncUid + " - " + isDeleted + " - " + abort + " - " + syncState);
	}

	@Override
	public final boolean supports(int flag)
	{
		// True only for flag values 0, 1, 4 and 5.
		return (flag & 5) == flag;
	}

	@Override
	public final boolean isNewerThan(SyncElement e)
	{
		// Only an unchanged event (state 1) with the same ETag and uid counts as newer than the
		// element.
		return (syncState == 1) && isEquivalentTo((SyncElement) e) && TextUtils.equals(syncUid, ((ContainerElement) e).getName());
	}

	@Override
	public final void addAlarm(Cursor curAlarm)
	{
		// A stored alarm row also sets hasExceptions, which suppresses the placeholder in load.
		Alarm alarm = new Alarm(curAlarm);
		hasExceptions = true;
		entries.add(alarm);
	}

	@Override
	@SneakyThrows
	public final boolean advance()
	{
		// A deleted event is cleared without reading entries; localId goes back to -1 so that
		// later writes insert a new row.
		if (deleted)
		{
			EventEditor editor = eventStore.editorById(localId);
			editor.clear();
			editor.commit();
			// reset the dirty and deleted flags
			dirty = false;
			deleted = false;
			// and spoof the id
			localId = -1;
			return true;
		}

		// Working copies filled by the loop below; status defaults to 1 and privacy and visibility
		// to 0 when no entry supplies them.
		boolean appendAlarms = false;
		boolean allday = false;
		boolean origAllday = false;

		Time start = null, end = null;
		String title = null, descr = null, rrule = null, location = null, exrule = null, rdate = null, duration = null;
		String timezoneid = null, exdate = null, org = null;
		int privacy = 0, visibility = 0, status = 1;

		for (Iterator i = entries.iterator(); i.hasNext();)
		{
			// One pass over entries keeps the last value for each known key and ignores unknown
			// keys; each value's dirty flag is ORed in and reset, so a second advance without
			// changes returns false.
			Object obj = i.next();
			if (obj instanceof Alarm)
			{
				// hasAlarm is written as 1 when any alarm has added false and a state other than
				// 4; alarm flags are only read here, never reset.
				Alarm alarm = (Alarm) obj;
				// if we have any valid alarm -> yup
				appendAlarms |= (!alarm.added && alarm.state != 4);
				dirty |= (alarm.changed || alarm.added);
			}
			else if (obj instanceof SyncTextValue)
			{
				SyncTextValue value = (SyncTextValue) obj;
				dirty |= value.dirty;
				value.dirty = false;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(value.key))
				{
					descr = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(value.key))
				{
					title = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(value.key))
				{
					location = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(value.key))
				{
					exrule = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(value.key))
				{
					duration = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(value.key))
				{
					timezoneid = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(value.key))
				{
					rrule = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(value.key))
				{
					org = value.value;
				}
			}
			else if (obj instanceof SyncTimeListValue)
			{
				SyncTimeListValue value = (SyncTimeListValue) obj;
				dirty |= value.dirty;
				value.dirty = false;
				if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(value.key))
				{
					try
					{
						exdate = DateTimeLists.serialize(value.value, "UTC");
					}
					catch (Exception e)
					{
						throw (Exception) new Exception("could not serialize date-times in " + sourceId).initCause(e);
					}
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(value.key))
				{
					try
					{
						rdate = DateTimeLists.serialize(value.value, "UTC");
					}
					catch (Exception e)
					{
						throw (Exception) new Exception("could not serialize date-times in " + sourceId).initCause(e);
					}
				}
			}
			else if (obj instanceof SyncTimeValue)
			{
				SyncTimeValue value = (SyncTimeValue) obj;
				dirty |= value.dirty;
				value.dirty = false;
				if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(value.key))
				{
					start = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(value.key))
				{
					end = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(value.key))
				{
					recurrenceId = value.value;
				}
			}
			else if (obj instanceof SyncBoolValue)
			{
				SyncBoolValue value = (SyncBoolValue) obj;
				dirty |= value.dirty;
				value.dirty = false;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(value.key))
				{
					allday = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(value.key))
				{
					origAllday = value.value;
				}
			}
			else if (obj instanceof SyncIntValue)
			{
				SyncIntValue value = (SyncIntValue) obj;
				dirty |= value.dirty;
				value.dirty = false;
				if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(value.key))
				{
					privacy = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(value.key))
				{
					status = value.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(value.key))
				{
					visibility = value.value;
				}
			}
		}

		if (deleted)
		{
			EventEditor editor = eventStore.editorById(localId);
			editor.clear();
			editor.commit();
			dirty = false;
			deleted = false;
			return true;
		}

		if (dirty)
		{
			EventEditor editor;
			ContentProviderOperation.Builder builder;

			// Exceptions are keyed by the original event's source; for a normal event the source
			// identifies the row.
			if (localId != -1)
			{
				editor = eventStore.editorById(localId);
				builder = editor.update(isCollection() ? originalSource : sourceId, syncUid, isCollection());
			}
			else
			{
				editor = eventStore.editorBySource(sourceId);
				builder = editor.insert(isCollection() ? originalSource : sourceId, syncUid, isCollection());
			}

			// A row cannot be written without a start; the IOException passes out of this method
			// through SneakyThrows.
			if (start == null)
			{
				DebugLog.error(TAG, "no (valid) start value in " + sourceId);
				throw new IOException("no (valid) start value in " + sourceId);
			}

			builder.withValue("dtstart", start == null ? new Date().getTime() : start.toMillis(false));

			// Recurring events are stored with DURATION and without dtend.
			if (!TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate))
			{
				// in case of recurring events remove the end time
				if (duration == null && end != null)
				{
					// derive the duration from start and end
					Duration dur = new Duration();
					// Without an explicit duration it is derived from end minus start.
					dur.setMillis(end.toMillis(false) - start.toMillis(false));

					// All-day durations are expressed in days, for example 1 week and 2 days
					// becomes 9 days.
					if (dur.weeks != 0 && allday)
					{
						// create days
						dur.days += dur.weeks * 7;
						// and clear weeks
						dur.weeks = 0;
					}

					// allday events take whole days only
					if (allday && (dur.hours != 0 || dur.minutes != 0 || dur.seconds != 0))
					{
						// Example: 0 days 3 hours becomes 1 day, 2 days 13 hours becomes 3 days,
						// and 2 days 5 hours stays 2 days.
						if (dur.hours >= 12 || dur.days == 0)
						{
							// round up on 12+h - otherwise we would have a duration of 0d for an 1h event
							dur.days += 1;
						}
						dur.hours = 0;
						dur.minutes = 0;
						dur.seconds = 0;
					}

					// A zero or negative all-day length falls back to one day.
					if (dur.getMillis() <= 0 && allday)
					{
						duration = "P1D";
					}
					else
					{
						duration = dur.toString();
					}

					DebugLog.debug(TAG, "created duration " + duration);
				}
				else
				{
					// if it is allday, let's strip leading hour, min and sec parts, since this is not valid for allday events
					if (allday && !TextUtils.isEmpty(duration))
					{
						// Parsing and then setting the same millis normalizes the fields before
						// rounding; for example 1 day 12 hours becomes 2 days, and text that
						// cannot be parsed becomes P1D.
						try
						{
							Duration dur = new Duration();
							dur.parse(duration);
							// get a normalized value
							dur.setMillis(dur.getMillis());
							// allday event: cut hour, min and sec, rounding up on 12+h and to at least one day
							if (dur.hours >= 12 || dur.days == 0 && dur.weeks == 0)
							{
								// At this point weeks are not yet folded into days, so a pure week
								// duration is not raised by a day.
								dur.days += 1;
							}
							dur.hours = 0;
							dur.minutes = 0;
							dur.seconds = 0;
							// positive sign
							dur.sign = 1;
							if (dur.weeks > 0)
							{
								dur.days += dur.weeks * 7;
								// zero weeks
								dur.weeks = 0;
							}

							// no days left means a zero duration
							if (dur.days == 0)
							{
								duration = "P0D";
							}
							else
							{
								duration = dur.toString();
							}
						}
						catch (ParseException e)
						{
							// just set a valid duration
							duration = "P1D";
						}
						DebugLog.debug(TAG, "normalized duration " + duration);
					}
				}

				// Empty or negative durations fall back to one day for all-day events and one
				// second otherwise.
				if (TextUtils.isEmpty(duration) || duration.contains("-"))
				{
					if (allday)
					{
						duration = "P1D";
					}
					else
					{
						duration = "PT1S";
					}
				}

				builder.withValue("duration", duration);
			}
			else
			{
				// A non-recurring event stores dtend; a missing end is computed as start plus the
				// duration, which defaults to P1D or PT1S.
				if (end == null)
				{
					if (TextUtils.isEmpty(duration))
					{
						if (allday)
						{
							duration = "P1D";
						}
						else
						{
							duration = "PT1S";
						}
					}
					// If the duration text cannot be parsed, the error is only printed and dur is
					// used as it is.
					Duration dur = new Duration();
					try
					{
						dur.parse(duration);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					end = new UtcTime("UTC");
					end.set(start.toMillis(false) + dur.getMillis());
				}
				builder.withValue("dtend", end.toMillis(false));
			}

			builder.withValue("title", title);
			builder.withValue("description", descr);
			builder.withValue("rrule", rrule);
			builder.withValue("rdate", rdate);
			builder.withValue("allDay", allday ? 1 : 0);
			DebugLog.debug(TAG, "committing tz " + timezoneid);
			builder.withValue("eventTimezone", timezoneid);
			builder.withValue("eventLocation", location);
			builder.withValue(EventColumns.PRIVACY, privacy);
			builder.withValue(EventColumns.VISIBILITY, visibility);
			builder.withValue("eventStatus", status);
			// The flag is true when at least one attendee is not a placeholder.
			boolean hasAttendeeData = false;
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				Object o = i.next();
				if (o instanceof Attendee)
				{
					hasAttendeeData = !((Attendee) o).isPlaceholder();
					if (hasAttendeeData)
					{
						break;
					}
				}
			}
			builder.withValue("hasAttendeeData", hasAttendeeData);
			// Without an organizer, or when organizer support is off, the column is left out of
			// the operation.
			if (!TextUtils.isEmpty(org) && SyncConfig.SUPPORT_ORGANIZER)
			{
				DebugLog.debug(TAG, "storing organizer " + org);
				builder.withValue("organizer", org);
			}
			builder.withValue("exdate", exdate);
			builder.withValue("exrule", exrule);
			builder.withValue("hasAlarm", appendAlarms ? 1 : 0);

			if (isCollection())
			{
				// add exception information
				builder.withValue("originalInstanceTime", recurrenceId.toMillis(false));
				// Exceptions also store the original instance time and whether that instance was
				// all-day.
				builder.withValue("originalAllDay", origAllday ? 1 : 0);
			}

			// The event row is committed before alarms and attendees, whose writers refer to
			// editor.eventUri.
			editor.commit();
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				Object obj = i.next();
				if (obj instanceof Alarm)
				{
					AlarmWriter writer;
					// For a new row the writer gets id -1 plus the editor's sync id to link the
					// alarm to the inserted event.
					if (localId != -1)
					{
						writer = eventStore.alarmWriter(localId, editor.eventUri);
					}
					else
					{
						writer = eventStore.alarmWriter(-1, editor.eventUri);
						writer.setSyncId(editor.getSyncId());
					}
					Alarm alarm = (Alarm) obj;
					alarm.write(writer);
				}
			}

			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				Object obj = i.next();
				if (obj instanceof Attendee)
				{
					AttendeeWriter writer;
					if (localId != -1)
					{
						writer = eventStore.attendeeWriter(localId, editor.eventUri);
					}
					else
					{
						writer = eventStore.attendeeWriter(-1, editor.eventUri);
						writer.setSyncId(editor.getSyncId());
					}
					((Attendee) obj).write(writer);
				}
			}

			// Clearing dirty here means a further advance returns false until something changes
			// again.
			dirty = false;
			return true;
		}
		return false;
	}

	@Override
	public final boolean isEquivalentTo(SyncElement other)
	{
		// Equivalence is only by ETag, which for an exception is the composite key from getETag.
		return other instanceof ContainerElement && TextUtils.equals(getETag(), other.getETag());
	}

	@Override
	public final String getHref()
	{
		return syncUid;
	}

	@Override
	public final SyncElement wrap(SyncElement element)
	{
		// The order of the instanceof checks decides the wrapper when an element matches several
		// types; an unmatched element returns null and is not stored.
		SyncElement result = null;
		if (element instanceof AlarmElement)
		{
			result = new Alarm(element);
			entries.add(result);
		}
		else if (element instanceof IdentifiedElement)
		{
			result = new Attendee(element);
			entries.add(result);
		}
		else if (element instanceof BooleanElement)
		{
			result = new SyncBoolValue(element);
			entries.add(result);
		}
		else if (element instanceof TimeElement)
		{
			result = new SyncTimeValue(element);
			entries.add(result);
		}
		else if (element instanceof TimeListElement)
		{
			result = new SyncTimeListValue(element);
			entries.add(result);
		}
		else if (element instanceof TextElement)
		{
			result = new SyncTextValue(element);
			entries.add(result);
		}
		else if (element instanceof IntElement)
		{
			result = new SyncIntValue(element);
			entries.add(result);
		}
		return result;
	}

	@Override
	public final void addAttendee(Cursor cursor)
	{
		Attendee attendee = new Attendee(cursor);
		entries.add(attendee);
		// An attendee without an email counts as foreign whenever an organizer is set.
		hasAttendees |= (organizer != null && !organizer.equalsIgnoreCase(attendee.getEmail()));
	}

	@Override
	public final String getETag()
	{
		// An exception's key joins the original source and the recurrence id millis, for example
		// "src@86400000"; a normal event uses its source.
		return isCollection() ? (originalSource + "@" + recurrenceId.toMillis(false)) : sourceId;
	}

	@Override
	public final SyncElement unwrap(SyncElement element)
	{
		// Returns the first entry equivalent to the element, or null when none is.
		for (Iterator i = entries.iterator(); i.hasNext();)
		{
			SyncElement e = (SyncElement) i.next();
			if (e.isEquivalentTo(element))
			{
				return e;
			}
		}
		return null;
	}

	@Override
	public final int getVersion()
	{
		return this.syncState;
	}

	@Override
	public final void register(SyncElement element)
	{
		// Elements that are not in entries are ignored; alarms and attendees are only marked so
		// that their writers can handle them, while plain values are removed from the list.
		if (entries.contains(element))
		{
			if (element instanceof Alarm)
			{
				((Alarm) element).markRemoved();
			}
			else if (element instanceof Attendee)
			{
				((Attendee) element).markDeleted();
			}
			else
			{
				entries.remove(element);
			}
		}
	}

	@Override
	public final boolean isDeleted()
	{
		// Always false, even after markDeleted or markRemoved.
		return false;
	}

	@Override
	public final SyncElement[] getCallbacks()
	{
		// Returns a new array, so callers can walk it while entries changes.
		SyncElement[] array = new SyncElement[entries.size()];
		return (SyncElement[]) entries.toArray(array);
	}

	@Override
	public final String getKey()
	{
		return getETag();
	}

	@Override
	public final boolean isCollection()
	{
		// Empty or null originalSource means a normal event; otherwise the event is an exception.
		return !TextUtils.isEmpty(originalSource);
	}

	@Override
	public final String getContentType()
	{
		return this.originalSource;
	}

	public final Time getRecurrenceIdOrNull()
	{
		// only new or aborted events without UID and without foreign attendees whose status is 2 return their recurrence id
		return ((syncState != 2) && (syncState != 3)) || !TextUtils.isEmpty(syncUid) || hasAttendees || (eventStatus != 2) ? null : recurrenceId;
	}

	public final void markRemoved()
	{
		// Sets the same state as a deleted row in load, but unlike markDeleted it does not make
		// advance delete the row.
		this.syncState = 4;
	}
}
