/*
 * A checked exception carrying a message; a cause is attached through initCause.
 */
package org.dmfs.mimedir.exceptions;

public class ParserException extends Exception
{
	public ParserException(String message)
	{
		super(message);
	}
}
