/*
 * Pairs an Android account with the AuthSchemeProvider that sets up HTTP clients for it.
 */
package org.dmfs.android.authenticator;

import org.dmfs.android.authenticator.http.AuthSchemeProvider;

import android.accounts.Account;


/**
 * An account together with the means to authenticate it.
 */
public final class AuthenticatedAccount
{
	public final Account account;
	/**
	 * The provider is either the no-credentials one or a Password.
	 */
	private final AuthSchemeProvider authSchemeProvider;


	public AuthenticatedAccount(Account account, AuthSchemeProvider authSchemeProvider)
	{
		this.account = account;
		this.authSchemeProvider = authSchemeProvider;
	}


	public AuthSchemeProvider getAuthSchemeProvider()
	{
		return authSchemeProvider;
	}
}
