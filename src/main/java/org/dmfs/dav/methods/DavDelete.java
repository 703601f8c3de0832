/*
 * Builds an HTTP DELETE request that has no body and reads the response status, recording the
 * status code and the entity in inherited fields.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.DebugLog;

/**
 * handle http DELETE method
 */
public final class DavDelete extends DavMethod
{
	@Override
	public String getMethod()
	{
		return "DELETE";
	}

	public DavDelete(URI uri)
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
		// The code is stored before the success check, so it is kept even when the result is
		// false, for example for 404.
		statusCode = response.getStatusLine().getStatusCode();
		DebugLog.log(this.getClass().getName(), "Code : " + statusCode);
		// the body is consumed so the connection is released
		entity = response.getEntity();
		if (entity != null)
		{
			entity.consumeContent();
		}
		// 200, 202 and 204 count as success
		return statusCode == 200 || statusCode == 202 || statusCode == 204;
	}
}
