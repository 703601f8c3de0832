package org.dmfs.android.authenticator.http;

import org.apache.http.impl.client.DefaultHttpClient;


/**
 * Puts connection settings, such as credentials, into an HTTP client.
 */
public interface ClientConfigurator
{
	/**
	 * Changes the given client in place instead of returning a new one.
	 */
	public void configure(DefaultHttpClient client);
}
