/*
 * A checked exception carrying only a message, declared by the parameter setters.
 */
package org.dmfs.mimedir.exceptions;

public class UnsupportedValueException extends Exception
{
	public UnsupportedValueException(String message)
	{
		super(message);
	}
}
