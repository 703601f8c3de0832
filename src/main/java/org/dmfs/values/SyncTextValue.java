/*
 * A String sync value; copying another element takes its ETag as key and marks the copy dirty.
 */
package org.dmfs.values;

import org.dmfs.sync.element.SyncElement;
import org.dmfs.sync.element.typed.TextElement;


public final class SyncTextValue extends SyncValue<String> implements TextElement
{
	public SyncTextValue(String key, String value)
	{
		super(key, value);
	}


	public SyncTextValue(SyncElement other)
	{
		super(other);
	}
}
