/*
 * Contract for asking whether a given privilege is available.
 */
package org.dmfs.dav.resources;

public interface Availability
{
	public abstract boolean isAvailable(Privilege privilege);
}
