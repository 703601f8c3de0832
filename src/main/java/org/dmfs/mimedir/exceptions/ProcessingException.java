/*
 * A checked exception carrying only a message, thrown by VAlarm's name check.
 */
package org.dmfs.mimedir.exceptions;

public class ProcessingException extends Exception
{
	public ProcessingException(String message)
	{
		super(message);
	}
}
