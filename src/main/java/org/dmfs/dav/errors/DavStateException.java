package org.dmfs.dav.errors;

import java.io.IOException;

/**
 * error to indicate incorrect calls to a DAV method
 */
public final class DavStateException extends IOException
{

	/**
	 * Carries only a message; the constructor sets no cause.
	 */
	public DavStateException(String message)
	{
		super(message);
	}

}
