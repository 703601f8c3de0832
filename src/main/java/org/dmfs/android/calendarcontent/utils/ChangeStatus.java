package org.dmfs.android.calendarcontent.utils;

/**
 * Represents the change status of a requested resource.
 */
public enum ChangeStatus
{
	/**
	 * The request was OK and the result contains the requested data.
	 */
	OK,
	/**
	 * The resource wasn't modified.
	 */
	UNCHANGED,
	/**
	 * The resource was not available.
	 */
	REMOVED
}
