package org.dmfs.dav;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.dmfs.text.StringUtils;

/**
 * Splits WWW-Authenticate headers starting with "X-MobileMe" that contain further Basic or Digest challenges into separate headers.
 */
final class MobileMeAuthHeaderInterceptor implements HttpResponseInterceptor
{
	final DavClient owner;
	final Pattern schemePattern;


	MobileMeAuthHeaderInterceptor(DavClient owner)
	{
		this.owner = owner;
		// The pattern is used with lookingAt, so it only needs to match at the start of the text
		// after a comma; a scheme name must be followed by whitespace.
		this.schemePattern = Pattern.compile("\\s*basic\\s|\\s*digest\\s", Pattern.CASE_INSENSITIVE);
	}


	@Override
	public final void process(HttpResponse response, HttpContext context)
	{
		if (!response.containsHeader("WWW-Authenticate"))
		{
			return;
		}
		for (Header header : response.getHeaders("WWW-Authenticate"))
		{
			if (header.getValue().startsWith("X-MobileMe"))
			{
				// this is a MobileMe header
				// check whether it should be split
				boolean split;
				// Each pass splits off one challenge and rescans the remainder, so "X-MobileMe
				// a=1, Basic realm=x, Digest realm=y" ends as three headers.
				do
				{
					String headerValue = header.getValue();
					boolean quoted = false;
					split = false;
					// The index is bumped past each hit, and an escape adds one more, so the
					// escaped character is never read as a quote or comma.
					for (int index = 0; !split && (index = StringUtils.indexOfAny(headerValue, index, ",\"\\")) >= 0; ++index)
					{

						switch (headerValue.charAt(index))
						{
							case '\\':
								// escape
								index += 1;
								break;
							case '"':
								// quoted field
								quoted = !quoted;
								break;
							case ',':
								// Commas inside quoted parameter values never start a new
								// challenge.
								if (!quoted)
								{
									// check whether the remainder looks like a scheme
									if (schemePattern.matcher(headerValue.substring(index + 1)).lookingAt())
									{
										// The original header is replaced by its head, and the
										// remainder becomes the header for the next pass.
										response.removeHeader(header);
										response.addHeader(new BasicHeader(header.getName(), headerValue.substring(0, index)));
										header = new BasicHeader(header.getName(), headerValue.substring(index + 1));
										response.addHeader(header);
										// we found the split and added the split header, continue with the remainder
										split = true;
									}
								}
								break;
						}
					}
				} while (split);
			}
		}

	}

}
