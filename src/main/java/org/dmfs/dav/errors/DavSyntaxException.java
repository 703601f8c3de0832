package org.dmfs.dav.errors;

/**
 * Error thrown when any illegal syntax appears in dav responses
 */
public final class DavSyntaxException extends Exception
{

	/**
	 * Carries only a message; the constructor sets no cause.
	 */
	public DavSyntaxException(String text)
	{
		super(text);
	}

}
