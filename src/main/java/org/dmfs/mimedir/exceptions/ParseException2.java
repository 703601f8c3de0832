package org.dmfs.mimedir.exceptions;

public class ParseException2 extends InvalidContentLineException
{
	public ParseException2(String message)
	{
		super(message);
	}
}
