package org.dmfs.text;

/**
 * Exception class for {@link QuotedPrintable}
 */
public final class QuotedPrintableException extends Exception
{
	/**
	 * Thrown by QuotedPrintable when the input cannot be decoded.
	 */
	public QuotedPrintableException()
	{
		super();
	}
	
	
	public QuotedPrintableException(String message)
	{
		super(message);
	}
}
