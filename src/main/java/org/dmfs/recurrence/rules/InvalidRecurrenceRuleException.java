/*
 * A checked exception carrying a message, thrown when a RecurrenceRule is rejected.
 */
package org.dmfs.recurrence.rules;

public final class InvalidRecurrenceRuleException extends Exception
{
	public InvalidRecurrenceRuleException(String message)
	{
		super(message);
	}
}
