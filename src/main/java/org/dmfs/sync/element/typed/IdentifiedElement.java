package org.dmfs.sync.element.typed;

import org.dmfs.sync.element.SyncElement;

/**
 * A synced element that has an identity.
 * 
 */
public interface IdentifiedElement extends SyncElement
{
	/**
	 * Returns the sequence number of this element; may be null, like the priority and revision
	 * below.
	 */
	public Integer getSequence();


	/**
	 * Returns the priority of this element.
	 * 
	 * @return The priority, or <code>null</code>
	 */
	public Integer getPriority();


	/**
	 * Returns the revision of the element.
	 * 
	 * @return The revision
	 */
	public Integer getRevision();


	/**
	 * Returns the unique id of the object.
	 * 
	 * @return The uid
	 */
	public String getUid();


	/**
	 * Returns the unique id of the parent object.
	 * 
	 * @return The id of the parent
	 */
	public String getParentId();

}
