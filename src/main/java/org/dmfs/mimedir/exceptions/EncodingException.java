/*
 * A checked exception that carries only a message, with no cause.
 */
package org.dmfs.mimedir.exceptions;

public class EncodingException extends Exception
{
	public EncodingException(String message)
	{
		super(message);
	}
}
