/*
 * Replaces a response's entity with a GzipEntity when its Content-Encoding is gzip, compared
 * case-insensitively after trimming; responses without an entity or an encoding pass through
 * unchanged.
 */
package org.dmfs.dav;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;


/**
 * Internal HttpResponseInterceptor that unpacks gzip-encoded responses, the response half of {@link AcceptEncodingInterceptor}.
 */
final class AuthResponseInterceptor implements HttpResponseInterceptor
{
	final DavClient client;


	AuthResponseInterceptor(DavClient client)
	{
		this.client = client;
	}


	@Override
	public final void process(HttpResponse response, HttpContext context)
	{
		HttpEntity entity = response.getEntity();
		Header encoding = entity == null ? null : entity.getContentEncoding();
		// For example " GZIP " matches, while "deflate" or a missing header leaves the entity as
		// it is.
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim()))
		{
			response.setEntity(new GzipEntity(entity));
		}
	}
}
