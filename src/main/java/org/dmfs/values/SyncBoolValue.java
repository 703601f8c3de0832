/*
 * A Boolean sync value; the copy constructor takes key and value from another SyncValue and marks
 * itself dirty.
 */
package org.dmfs.values;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.BooleanElement;


public final class SyncBoolValue extends SyncValue<Boolean> implements BooleanElement
{
	public SyncBoolValue(String key, Boolean value)
	{
		super(key, value);
	}


	public SyncBoolValue(SyncElement other)
	{
		super(other);
	}
}
