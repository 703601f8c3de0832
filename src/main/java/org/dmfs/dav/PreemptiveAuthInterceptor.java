package org.dmfs.dav;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Implements preemptive authentication for an HttpClient using the auth schemes of the given {@link AuthSchemeFactory}.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor
{
	private final AuthSchemeFactory authSchemeFactory;


	public PreemptiveAuthInterceptor (AuthSchemeFactory authSchemeFactory)
	{
		this.authSchemeFactory = authSchemeFactory;
	}


	@Override
	public void process (HttpRequest request, HttpContext context)
	{
		// A null factory turns preemptive authentication off.
		if (authSchemeFactory!=null)
		{
			// If no auth scheme has been initialized yet
			AuthState authState = (AuthState) context.getAttribute (ClientContext.TARGET_AUTH_STATE);
			// This assumes the client always puts an AuthState in the context. An existing scheme,
			// from a challenge or an earlier call, is left alone.
			if (authState.getAuthScheme ()==null)
			{
				// Obtain credentials matching the target host
				HttpHost targetHost = (HttpHost) context.getAttribute (ExecutionContext.HTTP_TARGET_HOST);
				CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute (ClientContext.CREDS_PROVIDER);
				// Credentials are looked up for the exact host and port of the target.
				Credentials credentials = credentialsProvider.getCredentials (new AuthScope (targetHost.getHostName (), targetHost.getPort ()));

				// If found, create the auth scheme preemptively
				if (credentials!=null)
				{
					// Removing previous Authentication header from request if exists
					request.removeHeaders ("Authorization");

					// The auth handling then sends the Authorization header on the first request
					// without waiting for a 401.
					authState.setAuthScheme (authSchemeFactory.newInstance (request.getParams ()));
					authState.setCredentials (credentials);
				}
			}
		}
	}

}
