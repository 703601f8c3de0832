/*
 * Puts one user name and password into an Apache HTTP client and offers Basic authentication.
 */
package org.dmfs.android.authenticator;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.http.AuthSchemeProvider;


/**
 * Authenticates with user name and password.
 */
public final class Password implements AuthSchemeProvider
{
	private final String userName;
	private final String password;


	public Password(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}


	@Override
	public void configure(DefaultHttpClient client)
	{
		// AuthScope.ANY offers these credentials to every host, port and realm the client meets.
		client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
	}


	@Override
	public AuthSchemeFactory getAuthSchemeFactory()
	{
		// A new factory is returned on each call.
		return new BasicSchemeFactory();
	}
}
