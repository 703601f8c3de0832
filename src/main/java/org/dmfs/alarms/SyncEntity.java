/*
 * Abstract base for calendar entities that gives every Session and SyncElement method shown a
 * do-nothing default and keeps an ordered list of typed key/value properties appended through the
 * add*Property helpers. Subclasses must supply markCommitted, isCompleted, setUid and getUid,
 * which a containing adapter uses to decide the main entity and to share one UID across all
 * entities.
 */
package org.dmfs.alarms;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.exceptions.ProcessingException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.values.SyncBoolValue;
import org.dmfs.values.SyncIntValue;
import org.dmfs.values.SyncTimeListValue;
import org.dmfs.values.SyncTextValue;
import org.dmfs.values.SyncTimeValue;
import org.dmfs.callback.Session;
import org.dmfs.sync.element.SyncElement;

/** Base class of the calendar entities held by a VCalendarAdapter. */
public abstract class SyncEntity implements SyncElement, Session
{
	/**
	 * Each add*Property call appends a new value, so adding the same key twice keeps both entries
	 * in insertion order rather than replacing the first.
	 */
	final List<SyncElement> properties = new ArrayList<SyncElement>();
	/** dirty flag to indicate that the entity must be re-uploaded */
	public boolean dirty = false;
	public String uid;


	public abstract void markCommitted();


	public abstract boolean isCompleted();


	/**
	 * Sets the UID of this entity.
	 * 
	 * @param uid
	 *            the UID to set.
	 */
	public abstract void setUid(String uid) throws ProcessingException;


	public abstract String getUid();


	/**
	 * Reports no supported mode at all, for any mode value.
	 */
	@Override
	public boolean supports(int mode)
	{
		return false;
	}


	@Override
	public void put(String key, String value)
	{
	}


	@Override
	public void setItems(List items)
	{
	}


	/**
	 * Returning false means a caller that ORs advance() results over several entities sees no
	 * change from this default.
	 */
	@Override
	public boolean advance() throws InstantiationException, ProcessingException, UnsupportedValueException
	{
		return false;
	}


	@Override
	public SyncElement wrap(SyncElement entity) throws IOException
	{
		return null;
	}


	@Override
	public SyncElement unwrap(SyncElement container)
	{
		return null;
	}


	@Override
	public void register(SyncElement element)
	{
	}


	@Override
	public SyncElement[] getCallbacks()
	{
		return null;
	}


	@Override
	public String getKey()
	{
		return null;
	}


	@Override
	public String getName()
	{
		return null;
	}


	public final void addBooleanProperty(String key, boolean value)
	{
		this.properties.add(new SyncBoolValue(key, value));
	}


	public final void addIntProperty(String key, int value)
	{
		this.properties.add(new SyncIntValue(key, value));
	}


	public final void addStringProperty(String key, String value)
	{
		this.properties.add(new SyncTextValue(key, value));
	}


	public final void addTimeProperty(String key, Time value)
	{
		this.properties.add(new SyncTimeValue(key, value));
	}


	/**
	 * Any list passed here is wrapped as a time-list value, whatever its element type.
	 */
	public final void addListProperty(String key, List value)
	{
		this.properties.add(new SyncTimeListValue(key, value));
	}
}
