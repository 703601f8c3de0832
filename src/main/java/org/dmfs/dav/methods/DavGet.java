package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.log.DebugLog;
import org.dmfs.text.StringUtils;

/**
 * handle http GET method
 */
public final class DavGet extends DavMethod
{
	/**
	 * Stores the file content type
	 */
	private String contentType;
	/**
	 * Stores the server file version
	 */
	private String etag;
	/**
	 * abstitme expire value or -1 in millies
	 */
	private long expires;

	@Override
	public String getMethod()
	{
		return "GET";
	}

	/**
	 * construct a Get Request
	 * 
	 * @param uri
	 *            the resource to request
	 */
	public DavGet(URI uri)
	{
		super(uri);
	}

	/**
	 * Sets the If-None-Match property with the etag provided. This will assure that the GET only load the content if
	 * the ETag does not match
	 * 
	 * @param etag
	 *            the etag known to the caller, e.g. a local cached etag
	 */
	public final void setIfNoneMatch(final String etag)
	{
		// Unquotes first so an ETag that is already quoted is not wrapped in quotes twice.
		setHeader("If-None-Match", '"' + StringUtils.unquote(etag) + '"');
	}

	@Override
	public final boolean hasRequestBody()
	{
		return false;
	}

	@Override
	protected final HttpEntity getRequestEntity()
	{
		return null;
	}

	@Override
	public final boolean handleResponse(HttpResponse response)
	{
		// && binds tighter than ||, so 200 always counts as success but 207 only for the host
		// suffix checked.
		statusCode = response.getStatusLine().getStatusCode();
		DebugLog.log(this.getClass().getName(), "Code : " + statusCode);
		// if server says it was ok, get headers out of the methos
		if (statusCode == 200 || statusCode == 207 && getURI().getHost().endsWith("secureserver.net"))
		{
			// get content type
			Header tmpHeader = response.getFirstHeader("Content-Type");
			if (tmpHeader != null)
			{
				contentType = tmpHeader.getValue();
			}
			// get etag
			tmpHeader = response.getFirstHeader("Etag");
			if (tmpHeader != null)
			{
				etag = StringUtils.unquote(tmpHeader.getValue());
			}
			else
			{
				// This marker replaces a missing ETag, so getETag never returns null after a
				// successful GET.
				etag = "---no etag returned on GET---";
			}

			DebugLog.log(this.getClass().getName(), "ETag : " + etag);
			// get expire time
			tmpHeader = response.getFirstHeader("Expires");
			// Without an Expires header, expires keeps its previous value, which is 0 for a new
			// instance.
			if (tmpHeader != null)
			{
				String s_expires = tmpHeader.getValue();

				// check for invalid expire header in response
				try
				{
					if (s_expires != null)
					{

						Date date = DateUtils.parseDate(StringUtils.unquote(s_expires));
						expires = date.getTime();
					}
					else
					{
						expires = -1;
					}
				}
				catch (DateParseException e)
				{
					// An unparsable date is stored as -1, the same as a missing value.
					expires = -1;
				}

			}
			// The entity is left unread so getContent can stream it; getContent needs a response
			// that has a body.
			entity = response.getEntity();
			return true;
		}
		else
		{
			entity = response.getEntity();
			return false;
		}
	}

	/**
	 * Returns the content of the successful GET request
	 * 
	 * @return the content of the downloaded page
	 * @throws IOException
	 */

	public final InputStream getContent() throws IOException
	{
		return entity.getContent();
	}

	/**
	 * Returns the etag header value after the successful GET request
	 * 
	 * @return the etag of the downloaded page
	 */
	public final String getETag()
	{
		return etag;
	}

	public final long getExpires()
	{

		return expires;
	}

}
