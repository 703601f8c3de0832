/*
 * Checked exception without a message or cause, built only through its no-argument constructor.
 */
package org.dmfs.dav.errors;

public final class DavUnknownException extends Exception
{

	public DavUnknownException()
	{
	}

}
