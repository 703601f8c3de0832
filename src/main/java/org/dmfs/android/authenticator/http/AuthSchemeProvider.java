package org.dmfs.android.authenticator.http;

import org.apache.http.auth.AuthSchemeFactory;


/**
 * A {@link ClientConfigurator} for an authentication method.
 */
public interface AuthSchemeProvider extends ClientConfigurator
{
	/**
	 * Returns the factory of the scheme to authenticate with, or <code>null</code> if there is none.
	 */
	public AuthSchemeFactory getAuthSchemeFactory();
}
