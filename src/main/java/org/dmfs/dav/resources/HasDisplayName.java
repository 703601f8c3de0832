/*
 * Contract for resources that expose a display name.
 */
package org.dmfs.dav.resources;

public interface HasDisplayName
{
	public abstract String getDisplayName();
}
