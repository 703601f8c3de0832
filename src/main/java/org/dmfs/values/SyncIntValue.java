/*
 * An Integer sync value; values of one key compare with equals, and null matches only null.
 */
package org.dmfs.values;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.IntElement;


public final class SyncIntValue extends SyncValue<Integer> implements IntElement
{
	public SyncIntValue(String key, Integer value)
	{
		super(key, value);
	}


	public SyncIntValue(SyncElement other)
	{
		super(other);
	}
}
