/*
 * A MimeParseException subtype that carries only a message string.
 */
package org.dmfs.mimedir.exceptions;

public class DecodingException extends MimeParseException
{
	public DecodingException(String message)
	{
		super(message);
	}
}
