package org.dmfs.alarms;

import android.text.format.Time;

import external.android.provider.Duration;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

import org.dmfs.caldav.syncadapter.SyncSettings;
import org.dmfs.log.DebugLog;
import org.dmfs.mimedir.ParserRegistry;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.exceptions.MimeParseException;
import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.mimedir.icalendar.Component;
import org.dmfs.mimedir.icalendar.ComponentContainer;
import org.dmfs.mimedir.icalendar.TextProperty;
import org.dmfs.mimedir.icalendar.UtcTime;
import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.AlarmElement;
import org.dmfs.text.QuotedPrintableException;

/**
 * Represents a local Alarm Element
 */
public final class SyncAlarm implements AlarmElement
{
	/**
	 * deleted and changed are set from outside; writeToServer resets them after it writes.
	 */
	public boolean deleted = false;
	public boolean changed = false;
	private int status;
	private ComponentContainer alarmContainer;
	private Component alarmComponent;
	private int triggerMinutes;
	private int action;

	/**
	 * 
	 * @param clientElement
	 * @param container
	 */
	public SyncAlarm(SyncElement clientElement, ComponentContainer container) throws IOException
	{
		// Rejects any element that is not an AlarmElement with an IOException.
		if (!(clientElement instanceof AlarmElement))
		{
			throw new IOException("incompatible syncClass");
		}

		status = 6;
		alarmContainer = container;
		copyFrom(clientElement);

		DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + triggerMinutes + "   " + action);
	}

	/**
	 * 
	 * @param container
	 * @param clientComponent
	 * @param aStatus
	 * @param defaultReminder
	 */
	public SyncAlarm(ComponentContainer container, Component clientComponent, int aStatus, long defaultReminder) throws ParseException,
		 	QuotedPrintableException, MimeParseException
	{
		alarmComponent = clientComponent;
		alarmContainer = container;
		status = aStatus;
		// 0 stays when ACTION is absent or unknown; AUDIO, DISPLAY and PROCEDURE all map to 1,
		// EMAIL to 2, NONE to -1.
		action = 0;

		for (Property prop : clientComponent.getProperties())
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
				// A value containing P is a duration. Example: -PT15M is -900000 ms, and dividing
				// by -60000 gives 15 minutes before the start.
				if (tmp.contains("P"))
				{
					Duration dur = new Duration();
					dur.parse(tmp);
					triggerMinutes = (int) (dur.getMillis() / (-60000));
				}
				else
				{
					Time t = new UtcTime(Time.getCurrentTimezone());
					t.parse(tmp);
					// An absolute trigger becomes minutes before defaultReminder; 30 minutes
					// earlier gives 30, and a later time gives a negative value.
					triggerMinutes = (int) ((defaultReminder - t.toMillis(false)) / 60000);
				}
			}
		}

		DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + triggerMinutes + "   " + action);
	}

	@Override
	public boolean isValidState(int newState)
	{
		// Only state 0 is accepted.
		return newState == 0;
	}

	@Override
	public String getUid()
	{
		return null;
	}

	@Override
	public String getETag()
	{
		return null;
	}

	@Override
	public void copyFrom(SyncElement element)
	{
		if (element instanceof AlarmElement)
		{
			action = ((AlarmElement) element).getAction();
			triggerMinutes = ((AlarmElement) element).getTriggerMinutes();
		}
	}

	@Override
	public String getKey()
	{
		// The key is built from action and minutes only, so two alarms with equal values count as
		// the same entity.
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
	public int getStatus()
	{
		return status;
	}

	@Override
	public boolean isSameEntity(SyncElement element)
	{
		return (element instanceof AlarmElement) && this.getKey().equals(element.getKey());
	}

	@Override
	public boolean matchesAction(SyncElement element)
	{
		// The key already contains the action, so the extra action check never changes the result
		// once isSameEntity is true.
		return (this.isSameEntity(element) && ((AlarmElement) element).getAction() == action);
	}

	@Override
	public boolean clearIfUnused()
	{
		// New alarms (status 6), changed ones and deleted ones keep their component references.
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
		// Deletion comes first and returns true even when there is no component to remove.
		if (deleted)
		{
			DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + triggerMinutes);
			if (alarmContainer != null && alarmComponent != null)
			{
				alarmContainer.remove(alarmComponent);
			}
			deleted = false;
			return true;
		}
		if ((changed || status == 6) && alarmContainer != null)
		{
			// alarms with a zero minute trigger are skipped when this flag is set
			if (SyncSettings.skipZeroTriggerAlarms && triggerMinutes == 0)
			{
				return false;
			}
			// Actions 2 and 3 are never written, and they fall through to return false.
			if (action != 2 && action != 3)
			{
				DebugLog.log("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + triggerMinutes);

				if (alarmComponent == null)
				{
					alarmComponent = (Component) ParserRegistry.create("VALARM");
					alarmContainer.add(alarmComponent);
				}

				// All TRIGGER properties are removed before one relative trigger is added, so
				// exactly one remains.
				List<Property> propertyList = alarmComponent.getProperties("TRIGGER");
				for (Property oProp : propertyList)
				{
					alarmComponent.removeProperty(oProp);
				}

				Duration dur = new Duration();
				// Example: 15 minutes gives -900000 ms, a trigger before the start. The int
				// product stays in range only up to 35791 minutes.
				dur.setMillis(triggerMinutes * 60 * -1000);

				TextProperty triggerProp = (TextProperty) Component.createProperty("", "TRIGGER", dur.toString());
				triggerProp.setParameter("VALUE", "DURATION");
				alarmComponent.addProperty(triggerProp);

				switch (action)
				{
					case 1:
					case 0:
						alarmComponent.replaceProperty(Component.createProperty("", "ACTION", "DISPLAY"));
						break;
					// For NONE, the duration trigger is replaced by a fixed absolute DATE-TIME
					// trigger.
					case -1:
						alarmComponent.replaceProperty(Component.createProperty("", "ACTION", "NONE"));
						triggerProp = (TextProperty) Component.createProperty("", "TRIGGER", "19760401T005545Z");
						triggerProp.setParameter("VALUE", "DATE-TIME");
						alarmComponent.replaceProperty(triggerProp);
						alarmComponent.replaceProperty(Component.createProperty("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
						break;
					default:
						// other actions are not written
						break;
				}

				// A description and an alarm UID are added only when missing, so existing values
				// are kept.
				if (alarmComponent.getProperties("DESCRIPTION").size() == 0)
				{
					alarmComponent.addProperty(Component.createProperty("", "DESCRIPTION", "Default Event Notification"));
				}
				if (alarmComponent.getProperties("X-WR-ALARMUID").size() == 0)
				{
					alarmComponent.addProperty(Component.createProperty("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
				}
				changed = false;
				// After writing, status 1 and changed false let clearIfUnused release this alarm.
				status = 1;
				return true;

			}
		}
		return false;
	}
}
