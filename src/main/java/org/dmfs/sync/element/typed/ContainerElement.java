package org.dmfs.sync.element.typed;

import org.dmfs.sync.element.SyncElement;

/**
 * A {@link SyncElement} that may be a collection or a simple resource and has a content type.
 * 
 */
public interface ContainerElement extends SyncElement
{
	/**
	 * @return the name
	 */
	@Override
	public String getName();


	/**
	 * Returns <code>true</code> if this resembles a collection, <code>false</code> otherwise.
	 * 
	 * @return whether this is a collection
	 */
	public boolean isCollection();


	/**
	 * Returns the contained content-type.
	 * 
	 * @return the content type
	 */
	public String getContentType();

}
