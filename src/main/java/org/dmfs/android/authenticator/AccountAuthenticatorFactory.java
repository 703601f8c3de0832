/*
 * Builds an AuthenticatedAccount for an account, based on the token type given at creation. The
 * anonymous type gets a provider that sets nothing, and any other type gets the password kept by
 * the AccountManager.
 */
package org.dmfs.android.authenticator;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.http.AuthSchemeProvider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;


/**
 * Gives the authenticator for an auth token type. The type "anonymous:" authenticates without credentials, any other type with the account's password.
 */
public final class AccountAuthenticatorFactory
{
	public static final String ANONYMOUS = "anonymous:";

	/**
	 * Adds no credentials to the client and offers no scheme factory, matching the null case of
	 * AuthSchemeProvider.
	 */
	private static final AuthSchemeProvider NO_CREDENTIALS = new AuthSchemeProvider()
	{
		@Override
		public void configure(DefaultHttpClient client)
		{
		}


		@Override
		public AuthSchemeFactory getAuthSchemeFactory()
		{
			return null;
		}
	};

	private final String tokenType;


	private AccountAuthenticatorFactory(String tokenType)
	{
		this.tokenType = tokenType;
	}


	/**
	 * Each call makes a new factory, and the context isn't kept.
	 */
	public static AccountAuthenticatorFactory getAuthenticator(Context context, String tokenType)
	{
		return new AccountAuthenticatorFactory(tokenType);
	}


	public AuthenticatedAccount getAuthenticatedAccount(Context context, Account account) throws AuthenticatorFailureException, AuthenticatorException
	{
		// The anonymous type never reads the AccountManager, so it works for accounts without a
		// password.
		if (ANONYMOUS.equals(tokenType))
		{
			return new AuthenticatedAccount(account, NO_CREDENTIALS);
		}
		String password = AccountManager.get(context).getPassword(account);
		// An account with no stored password fails here, before any request is made.
		if (password == null)
		{
			throw new AuthenticatorFailureException("no password for " + account.name + " (" + tokenType + ")");
		}
		return new AuthenticatedAccount(account, new Password(account.name, password));
	}
}
