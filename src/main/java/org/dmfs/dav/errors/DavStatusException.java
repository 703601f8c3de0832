package org.dmfs.dav.errors;

import java.io.IOException;

/**
 * Exception to indicate (dav) status codes which represent an error
 */
public final class DavStatusException extends IOException
{
	/**
	 * Numeric status of the failing response, kept apart from the exception message.
	 */
	public final int statusCode;

	public final String statusText;

	/**
	 * Text is the status text and message is the exception message; they are stored separately.
	 */
	public DavStatusException(int code, String text, String message)
	{
		super(message);
		statusText = text;
		statusCode = code;
	}

}
