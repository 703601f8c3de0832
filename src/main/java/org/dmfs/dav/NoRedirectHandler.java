package org.dmfs.dav;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * This is a {@link RedirectHandler} that never returns true. I.e. the client will never follow redirects.
 * 
 */
final class NoRedirectHandler implements RedirectHandler
{
	final DavClient owner;


	NoRedirectHandler(DavClient owner)
	{
		this.owner = owner;
	}


	/**
	 * Redirects are reported to the caller as plain responses.
	 */
	@Override
	public final boolean isRedirectRequested(HttpResponse response, HttpContext context)
	{
		// don't allow any redirects
		return false;
	}


	/**
	 * Never called, because isRedirectRequested always returns false.
	 */
	@Override
	public final URI getLocationURI(HttpResponse response, HttpContext context)
	{
		// this can not happen
		return null;
	}

}
