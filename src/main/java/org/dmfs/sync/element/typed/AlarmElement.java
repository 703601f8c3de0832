package org.dmfs.sync.element.typed;

import org.dmfs.sync.element.SyncElement;


/**
 * An alarm of an event: an action and the minutes before the start it triggers.
 */
public interface AlarmElement extends SyncElement
{
	public int getAction();


	/**
	 * Counted in minutes, relative to the event's start.
	 */
	public int getTriggerMinutes();
}
