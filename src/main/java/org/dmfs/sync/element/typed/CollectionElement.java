package org.dmfs.sync.element.typed;

import java.util.Set;

import org.dmfs.sync.element.SyncElement;

/**
 * A collection of SyncElements.
 * 
 */
public interface CollectionElement extends SyncElement
{
	/**
	 * @return the name
	 */
	@Override
	public String getName();


	/**
	 * @return a collection of child nodes
	 */
	@SuppressWarnings("rawtypes")
	public Set getChildren();
}
