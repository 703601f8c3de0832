/*
 * A checked exception carrying only a message; DecodingException extends it.
 */
package org.dmfs.mimedir.exceptions;

public class MimeParseException extends Exception
{
	public MimeParseException(String message)
	{
		super(message);
	}
}
