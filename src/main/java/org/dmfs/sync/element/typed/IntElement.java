package org.dmfs.sync.element.typed;

import org.dmfs.sync.element.SyncElement;


/**
 * A keyed value of an event; its ETag is the key.
 */
public interface IntElement extends SyncElement
{
	/**
	 * Boxed and may be null; SyncValue treats null as equal only to null.
	 */
	public Integer getValue();
}
