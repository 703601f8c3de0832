package org.dmfs.sync.element;

import java.io.IOException;

import org.dmfs.mimedir.exceptions.ProcessingException;

/**
 * Generic synced data element. This is the base interface for all synced data elements, independent of a specific data type. Specific data types are handled
 * through sub-interfaces.
 * 
 */
public interface SyncElement
{
	/**
	 * @return the name
	 */
	public String getName();


	/**
	 * Apply the content of another element.
	 * 
	 * @param other
	 *            The element to apply.
	 */
	public void apply(SyncElement other) throws IOException, InstantiationException, ProcessingException;


	/**
	 * Checks if this element fulfils a specific flag.
	 * 
	 * @param flag
	 *            The flag to check.
	 * @return <code>true</code> if the flag is fulfilled
	 */
	public boolean hasFlag(int flag);


	/**
	 * Checks if this element is newer than another element.
	 * 
	 * @param other
	 *            The {@link SyncElement} to compare to.
	 * @return <code>true</code> if this element is newer than the other one
	 */
	public boolean isNewerThan(SyncElement other);


	/**
	 * Checks if this element is equivalent to another element.
	 * 
	 * @param other
	 *            The {@link SyncElement} to compare to.
	 * @return <code>true</code> if both {@link SyncElement}s are equivalent, <code>false</code> otherwise.
	 */
	public boolean isEquivalentTo(SyncElement other);


	/**
	 * @return the href
	 */
	public String getHref();


	/**
	 * @return the etag
	 */
	public String getETag();


	/**
	 * @return the version
	 */
	public int getVersion();


	/**
	 * @return whether the resource is marked as deleted
	 */
	public boolean isDeleted();
}
