package org.dmfs.alarms;

/**
 * Exception that wraps a cause.
 */
public final class AlarmWrappedException extends Exception
{
	/**
	 * Keeps the given Throwable as the cause.
	 */
	public AlarmWrappedException(String string, Throwable e)
	{
		super(string, e);
	}

}
