/*
 * An InvalidContentLineException subtype, so catching that type catches this one too.
 */
package org.dmfs.mimedir.exceptions;

public class ParseException extends InvalidContentLineException
{
	public ParseException(String message)
	{
		super(message);
	}
}
