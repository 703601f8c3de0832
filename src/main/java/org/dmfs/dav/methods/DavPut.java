package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.DebugLog;
import org.dmfs.text.StringUtils;

/**
 * handle http PUT method
 */
public final class DavPut extends DavMethod
{
	private String etag;
	private String location = null;

	@Override
	public String getMethod()
	{
		return "PUT";
	}

	public DavPut(URI uri)
	{
		super(uri);
	}

	/**
	 * Sets the If-None-Match header to "*", so the PUT only succeeds if the resource does not exist yet.
	 */
	public final void setIfNoneMatchAll()
	{
		setHeader("If-None-Match", "*");
	}

	/**
	 * Sends the ETag without quotes; setIfMatchEtag sends the quoted form.
	 */
	public final void setIfMatch(String ETag)
	{

		setHeader("If-Match", StringUtils.unquote(ETag));
	}

	public final void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}

	@Override
	public final boolean hasRequestBody()
	{
		return true;
	}

	@Override
	protected final HttpEntity getRequestEntity()
	{
		// PUT sends whatever was passed to setEntity.
		return entity;
	}

	@Override
	public final boolean handleResponse(HttpResponse response) throws IOException
	{

		statusCode = response.getStatusLine().getStatusCode();
		DebugLog.log(this.getClass().getName(), "Code : " + statusCode);
		// The response body is read line by line and logged before headers are checked, so it
		// cannot be read again afterwards.
		entity = response.getEntity();
		if (entity != null)
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line;
			while ((line = r.readLine()) != null)
			{
				DebugLog.log(this.getClass().getName(), line);

			}
		}

		// 200, 201 and 204 count as success; every other code returns false without touching etag
		// or location.
		if (statusCode == 204 || statusCode == 200 || statusCode == 201)
		{
			// get etag
			Header tmpHeader = response.getFirstHeader("Etag");
			if (tmpHeader != null)
			{
				etag = StringUtils.unquote(tmpHeader.getValue());
			}
			else
			{
				etag = "no etag returned";
			}
			tmpHeader = response.getFirstHeader("Location");
			if (tmpHeader != null)
			{
				location = StringUtils.unquote(tmpHeader.getValue());
			}
			// For servers whose Server header contains this name, any returned ETag is replaced by
			// a marker.
			tmpHeader = response.getFirstHeader("Server");
			if (tmpHeader != null && tmpHeader.getValue().contains("David-WebBox"))
			{
				DebugLog.log(this.getClass().getName(), "David-WebBox detected, 'PUT-ETag' workaround triggered.");
				etag = "no etag returned by david webbox";
			}
			DebugLog.log(this.getClass().getName(), "ETag : " + etag);

			return true;
		}
		else
		{
			// error
			return false;
		}
	}

	/**
	 * returns the etag header value after the successful PUT request
	 * 
	 * @return the etag of the uploaded page
	 */
	public final String getETag()
	{
		return etag;
	}

	/**
	 * Returns the location header value after the successful PUT request
	 * 
	 * @return the location of the uploaded page
	 */
	public final String getLocation()
	{
		return location;
	}

	/**
	 * This is the only method shown that opts into expect-continue.
	 */
	@Override
	public final boolean expectContinue()
	{
		return true;
	}
}
