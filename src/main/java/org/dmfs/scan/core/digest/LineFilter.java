package org.dmfs.scan.core.digest;

/**
 * Tells which lines are left out of a digest.
 */
public interface LineFilter
{
	/**
	 * Returning true leaves the line out of the digest.
	 */
	boolean isIgnored(String line);
}
