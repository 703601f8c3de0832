/*
 * Bridges one VALARM inside a VEvent and a sync element, holding the alarm as an action code and a
 * trigger in minutes. It is built either from a client AlarmElement, which marks it as new, or by
 * parsing an existing VALARM. The ETag made from action and minutes decides equivalence.
 * writeToServer then removes the component or rewrites its TRIGGER and ACTION.
 */
package org.dmfs.alarms;

import android.text.format.Time;

import external.android.provider.Duration;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dmfs.caldav.syncadapter.SyncConfig;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.exceptions.MimeParseException;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.icalendar.components.TextProperty;
import org.dmfs.icalendar.components.UtcTime;
import org.dmfs.icalendar.components.VAlarm;
import org.dmfs.icalendar.components.VEvent;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.AlarmElement;
import org.dmfs.text.QuotedPrintableException;

/**
 * Represents a local Alarm Element
 */
public final class SyncAlarm implements AlarmElement
{
	/**
	 * Set by callers; writeToServer then removes the component and clears the flag, and while it
	 * is set isDeleted reports false.
	 */
	public boolean deleted = false;
	public boolean changed = false;
	/**
	 * 6 when built from a client element, the caller's value when parsed, 1 after a write;
	 * getVersion returns it.
	 */
	private int status;
	private VEvent alarmContainer;
	private VAlarm alarmComponent;
	/**
	 * Minutes before the event start; a trigger after the start gives a negative value.
	 */
	private int triggerMinutes;
	/**
	 * 1 for AUDIO, DISPLAY or PROCEDURE, 2 for EMAIL, -1 for NONE, 0 if no action was read.
	 */
	private int action;

	/**
	 * 
	 * @param clientElement
	 * @param container
	 */
	public SyncAlarm(SyncElement clientElement, VEvent container) throws IOException
	{
		// Checked here because apply ignores other element types without error, which would leave
		// action and minutes at zero.
		if (!(clientElement instanceof AlarmElement))
		{
			throw new IOException("incompatible syncClass");
		}

		// Status 6 makes writeToServer add a new VALARM, since alarmComponent is still null.
		status = 6;
		alarmContainer = container;
		apply(clientElement);

		DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + triggerMinutes + "   " + action);
	}

	/**
	 * 
	 * @param container
	 * @param clientComponent
	 * @param aStatus
	 * @param defaultReminder
	 */
	public SyncAlarm(VEvent container, VAlarm clientComponent, int aStatus, long defaultReminder) throws AlarmException
	{
		alarmComponent = clientComponent;
		alarmContainer = container;
		status = aStatus;
		action = 0;

		for (ContentLineHolder prop : clientComponent.getEntries())
		{
			if ("ACTION".equalsIgnoreCase(prop.getName()))
			{
				String tmp = ((TextProperty) prop).getValue();
				if ("AUDIO".equalsIgnoreCase(tmp))
				{
					action = 1;
				}
				else if ("EMAIL".equalsIgnoreCase(tmp))
				{
					action = 2;
				}
				else if ("DISPLAY".equalsIgnoreCase(tmp))
				{
					action = 1;
				}
				else if ("PROCEDURE".equalsIgnoreCase(tmp))
				{
					action = 1;
				}
				else if ("NONE".equalsIgnoreCase(tmp))
				{
					action = -1;
				}
			}
			else if ("TRIGGER".equalsIgnoreCase(prop.getName()))
			{
				String tmp = new String(((TextProperty) prop).getValue());
				// A value containing P is read as a relative duration; anything else is read as an
				// absolute date-time.
				if (tmp.contains("P"))
				{
					Duration dur = new Duration();
					try
					{
						dur.parse(tmp);
					}
					catch (ParseException e)
					{
						// an alarm that can't be read is skipped by the caller
						throw (AlarmException) new AlarmException().initCause(e);
					}
					// Example: a duration of -900000 ms gives 15, so triggers before the start
					// become positive minutes.
					triggerMinutes = (int) (dur.getMillis() / (-60000));
				}
				else
				{
					Time t = new UtcTime(Time.getCurrentTimezone());
					t.parse(tmp);
					// Measured back from defaultReminder: if it lies 600000 ms after the trigger
					// time, this gives 10.
					triggerMinutes = (int) ((defaultReminder - t.toMillis(false)) / 60000);
				}
			}
		}

		DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + triggerMinutes + "   " + action);
	}

	@Override
	public boolean hasFlag(int newState)
	{
		return newState == 0;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public String getHref()
	{
		return null;
	}

	@Override
	public void apply(SyncElement element)
	{
		if (element instanceof AlarmElement)
		{
			action = ((AlarmElement) element).getAction();
			triggerMinutes = ((AlarmElement) element).getTriggerMinutes();
		}
	}

	@Override
	public String getETag()
	{
		// Example: action 1 with 15 minutes ends in "1x15", so alarms with the same action and
		// trigger share a key.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(action) + "x" + Integer.toString(triggerMinutes);
	}

	@Override
	public int getAction()
	{
		return action;
	}

	@Override
	public int getTriggerMinutes()
	{
		return triggerMinutes;
	}

	@Override
	public int getVersion()
	{
		return status;
	}

	@Override
	public boolean isEquivalentTo(SyncElement element)
	{
		return (element instanceof AlarmElement) && this.getETag().equals(element.getETag());
	}

	@Override
	public boolean isNewerThan(SyncElement element)
	{
		// The key already contains the action, so the extra action check never changes the result
		// once isEquivalentTo is true.
		return (this.isEquivalentTo(element) && ((AlarmElement) element).getAction() == action);
	}

	@Override
	public boolean isDeleted()
	{
		// Only an alarm that is neither new, changed nor marked deleted counts, and its references
		// are released so a later writeToServer cannot modify the component.
		if (!changed && status != 6 && !deleted)
		{
			alarmComponent = null;
			alarmContainer = null;
			return true;
		}
		return false;
	}

	public boolean writeToServer() throws InstantiationException, ProcessingException, UnsupportedValueException
	{
		if (deleted)
		{
			DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + triggerMinutes);
			if (alarmContainer != null && alarmComponent != null)
			{
				alarmContainer.removeSubProfile(alarmComponent);
			}
			deleted = false;
			return true;
		}
		if ((changed || status == 6) && alarmContainer != null)
		{
			// alarms with a zero minute trigger are skipped when this flag is set
			if (SyncConfig.skipZeroTriggerAlarms && triggerMinutes == 0)
			{
				// The flags stay as they are, so isDeleted keeps returning false for this alarm.
				return false;
			}
			// Actions 2 and 3 leave the component untouched, and the method returns false.
			if (action != 2 && action != 3)
			{
				DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + triggerMinutes);

				if (alarmComponent == null)
				{
					alarmComponent = (VAlarm) ParserRegistry.createProfile("VALARM");
					alarmContainer.addSubProfile(alarmComponent);
				}

				List<ContentLineHolder> propertyList = new ArrayList<ContentLineHolder>(alarmComponent.getEntriesByName("TRIGGER"));
				for (ContentLineHolder oProp : propertyList)
				{
					alarmComponent.removeEntry(oProp);
				}

				Duration dur = new Duration();
				// Example: 15 minutes gives -900000 ms, a trigger before the start.
				dur.setMillis(triggerMinutes * 60 * -1000L);

				TextProperty triggerProp = (TextProperty) VAlarm.create("", "TRIGGER", dur.toString());
				triggerProp.setParameter("VALUE", "DURATION");
				alarmComponent.addEntry(triggerProp);

				switch (action)
				{
					case 1:
					case 0:
						// Actions 0 and 1 are both written as DISPLAY, so a parsed AUDIO or
						// PROCEDURE alarm becomes DISPLAY after a rewrite.
						alarmComponent.replaceEntry(VAlarm.create("", "ACTION", "DISPLAY"));
						break;
					case -1:
						alarmComponent.replaceEntry(VAlarm.create("", "ACTION", "NONE"));
						// The NONE form replaces the duration trigger with a fixed date-time and
						// marks the alarm as a default.
						triggerProp = (TextProperty) VAlarm.create("", "TRIGGER", "19760401T005545Z");
						triggerProp.setParameter("VALUE", "DATE-TIME");
						alarmComponent.replaceEntry(triggerProp);
						alarmComponent.replaceEntry(VAlarm.create("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
						break;
					default:
						// other actions are not written
						break;
				}

				// Description and UID are added only when absent, so an existing component keeps
				// its values across updates.
				if (alarmComponent.getEntriesByName("DESCRIPTION").size() == 0)
				{
					alarmComponent.addEntry(VAlarm.create("", "DESCRIPTION", "Default Event Notification"));
				}
				if (alarmComponent.getEntriesByName("X-WR-ALARMUID").size() == 0)
				{
					alarmComponent.addEntry(VAlarm.create("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
				}
				changed = false;
				// After writing, status 1 and changed false let isDeleted release this alarm.
				status = 1;
				return true;

			}
		}
		return false;
	}
}
