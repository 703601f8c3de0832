/*
 * A checked exception carrying only a message; ParseException extends it.
 */
package org.dmfs.mimedir.exceptions;

public class InvalidContentLineException extends Exception
{
	public InvalidContentLineException(String message)
	{
		super(message);
	}
}
