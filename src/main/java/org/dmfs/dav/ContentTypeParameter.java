/*
 * Parses one "name=value" segment of a Content-Type value; toString writes the value back inside
 * double quotes.
 */
package org.dmfs.dav;

import java.util.Locale;

import org.dmfs.text.StringUtils;

/**
 * Represents a parameter of a Content-Type value.
 * 
 */
public final class ContentTypeParameter
{
	public final String name;
	public final String value;


	public ContentTypeParameter(String param)
	{
		if (param == null)
		{
			throw new IllegalArgumentException("content-type parameters must not be null");
		}

		param = param.trim();
		int separator = param.indexOf('=');
		if (separator < 0)
		{
			throw new IllegalArgumentException("invalid parameter string (missing equals sign): '" + param + "'");
		}
		// Splits at the first '=', so "A=b=c" gives name "a" and a value built from "b=c". The
		// English locale keeps the lowercasing the same on every device.
		name = param.substring(0, separator).toLowerCase(Locale.ENGLISH);
		value = StringUtils.unquote(param.substring(separator + 1));
	}


	@Override
	public final String toString()
	{
		return name + "=\"" + value + "\"";
	}
}
