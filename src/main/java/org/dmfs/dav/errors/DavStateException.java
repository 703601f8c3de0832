package org.dmfs.dav.errors;

/**
 * error to indicate incorrect calls to a DAV method
 */
public final class DavStateException extends Exception
{

	/**
	 * Carries only a message; the constructor sets no cause.
	 */
	public DavStateException(String message)
	{
		super(message);
	}

}
