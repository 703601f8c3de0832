package org.dmfs.dav;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Internal HttpRequestInterceptor that adds an Accept-Encoding header to every request that hasn't one.
 * <p>
 * This enables gzipping of responses.
 * </p>
 * 
 */
final class AcceptEncodingInterceptor implements HttpRequestInterceptor
{
	final DavClient client;


	AcceptEncodingInterceptor(DavClient client)
	{
		this.client = client;
	}


	@Override
	public final void process(HttpRequest request, HttpContext context)
	{
		// for OPTIONS, HEAD, DELETE and PUT we don't advertise gzip encoding
		if (!request.containsHeader("Accept-Encoding") && !DavClient.GZIP_EXCLUDED_METHODS.contains(request.getRequestLine().getMethod()))
		{
			// An existing Accept-Encoding header is left alone, so a caller's own choice is never
			// overridden.
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
