/*
 * Escapes text when a property is built and unescapes it when the value is read.
 */
package org.dmfs.icalendar.components;

import org.dmfs.mimedir.ContentLine;


/**
 * A property with a TEXT value (RFC 5545, 3.3.11).
 */
public class TextProperty extends IcalProperty
{
	public TextProperty(ContentLine contentLine)
	{
		super(contentLine);
	}


	public TextProperty(String group, String name, String value)
	{
		super(new ContentLine(group, name));
		// Backslashes are doubled first; otherwise the backslashes added before ; and , would be
		// doubled as well. For example a;b becomes a\;b.
		line.setValue(value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n"));
	}


	public String getValue()
	{
		String value = line.getValue();
		if (value == null || value.indexOf('\\') < 0)
		{
			return value;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			// A backslash keeps the character after it, and \n or \N turns into a newline; a lone
			// backslash at the end is kept.
			if (c == '\\' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				if (c == 'n' || c == 'N')
				{
					c = '\n';
				}
			}
			result.append(c);
		}
		return result.toString();
	}
}
