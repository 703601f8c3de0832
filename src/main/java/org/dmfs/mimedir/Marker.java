package org.dmfs.mimedir;

/**
 * Marker interface.
 */
public interface Marker
{
}
