package org.dmfs.sync.exception;

/**
 * A basic sync exception.
 * 
 */
public final class SyncException extends Exception
{
	/**
	 * Creates the exception with a message describing the sync failure.
	 */
	public SyncException(String detailMessage)
	{
		super(detailMessage);
	}

}
