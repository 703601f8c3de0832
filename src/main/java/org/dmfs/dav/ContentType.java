/*
 * Parses a Content-Type value: the text before the first semicolon is the MIME type, split at its
 * first slash into type and subtype, and later segments become parameters.
 */
package org.dmfs.dav;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents the content-type of a resource.
 */
public final class ContentType
{
	public final String mimeType;
	public final String type;
	public final String subtype;

	private Map parameters;

	private final static Pattern PARAM_SEPARATOR = Pattern.compile(";");


	public ContentType(String contentType)
	{
		String mime = null;
		if (contentType == null)
		{
			throw new IllegalArgumentException("content types must not be null");
		}

		// Limit 0 drops trailing empty segments, so a trailing ';' adds no parameter.
		String[] parts = PARAM_SEPARATOR.split(contentType, 0);

		mimeType = mime = parts[0].trim();

		/*
		 * split mime type into type and subtype
		 */
		int separator = mime.indexOf('/');
		if (separator < 0)
		{
			throw new IllegalArgumentException("invalid content-type string (missing \"/\" sign): '" + contentType + "'");
		}
		type = mime.substring(0, separator);
		subtype = mime.substring(separator + 1);

		/*
		 * parse parameters if any
		 */
		int i = 1;
		for (int l = parts.length; i < l; ++i)
		{
			try
			{
				ContentTypeParameter parameter = new ContentTypeParameter(parts[i]);
				if (parameters == null)
				{
					parameters = new HashMap();
				}
				// Segments without '=' throw in ContentTypeParameter and are skipped here. A
				// repeated name replaces the earlier entry, so "text/plain; a=1; A=2" keeps a=2.
				parameters.put(parameter.name, parameter);
			}
			catch (IllegalArgumentException ex)
			{
				/* just ignore */
			}
		}
	}
}
