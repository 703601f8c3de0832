package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.log.DebugLog;
import org.dmfs.text.StringUtils;

/**
 * handle http Head method
 */
public final class DavHead extends DavMethod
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
	 * Stores the file name
	 */
	private String filename;
	/**
	 * abstitme expire value or -1 in millies
	 */
	private long expires;
	/**
	 * last modification time in millis or -1
	 */
	private long lastModified = -1;

	@Override
	public String getMethod()
	{
		return "HEAD";
	}

	/**
	 * construct a Head Request
	 * 
	 * @param uri
	 *            the resource to request
	 */
	public DavHead(URI uri)
	{
		super(uri);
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
	public final boolean handleResponse(HttpResponse response) throws IOException
	{
		statusCode = response.getStatusLine().getStatusCode();
		// HEAD counts only 200 and 204 as success.
		if (statusCode == 200 || statusCode == 204)
		{
			// get content type
			Header tmpHeader = response.getFirstHeader("Content-Type");
			if (tmpHeader != null)
			{
				contentType = tmpHeader.getValue();
			}
			tmpHeader = response.getFirstHeader("Etag");
			if (tmpHeader != null)
			{
				etag = StringUtils.unquote(tmpHeader.getValue());
			}
			else
			{
				etag = "---no etag returned on HEAD---";
			}
			tmpHeader = response.getFirstHeader("Content-Disposition");
			if (tmpHeader != null)
			{
				// If several elements carry a filename parameter, the last one wins.
				for (HeaderElement tmpEl : tmpHeader.getElements())
				{
					NameValuePair filenameParam = tmpEl.getParameterByName("filename");
					if (filenameParam != null)
					{
						filename = filenameParam.getValue();
					}
				}
			}

			// get expire time
			tmpHeader = response.getFirstHeader("Expires");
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
					expires = -1;
				}
			}

			// get lastModified time
			tmpHeader = response.getFirstHeader("Last-Modified");
			// Without a Last-Modified header, lastModified keeps its previous value, -1 before the
			// first answer.
			if (tmpHeader != null)
			{

				String s_lastmodified = tmpHeader.getValue();

				try
				{
					if (s_lastmodified != null)
					{
						Date date = DateUtils.parseDate(StringUtils.unquote(s_lastmodified));
						lastModified = date.getTime();
					}
					else
					{
						lastModified = -1;
					}
				}
				catch (DateParseException e)
				{
					lastModified = -1;
				}
			}

			DebugLog.log(this.getClass().getName(), "ETag : " + etag);

			// Any body is consumed on both paths, so nothing remains unread after a HEAD.
			entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			return true;
		}
		entity = response.getEntity();
		if (entity != null)
		{
			entity.consumeContent();
		}

		return false;
	}

	public final String getContentType()
	{
		return contentType;

	}

	public final String getETag()
	{
		return etag;
	}

	public final long getLastModified()
	{

		return lastModified;
	}

	public final String getFilename()
	{
		return filename;
	}
}
