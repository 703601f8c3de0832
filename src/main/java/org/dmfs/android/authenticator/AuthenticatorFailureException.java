package org.dmfs.android.authenticator;

/**
 * Thrown when an account can't be authenticated.
 */
public final class AuthenticatorFailureException extends Exception
{
	/**
	 * When the factory throws this, the message names the account and the token type.
	 */
	public AuthenticatorFailureException(String message)
	{
		super(message);
	}
}
