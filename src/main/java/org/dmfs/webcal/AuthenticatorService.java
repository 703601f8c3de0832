/*
 * Connects Android's account framework to an authenticator that is created on the first bind and
 * kept for later binds. Adding an account answers with an intent for DummyAuthenticatorActivity
 * that carries the framework's response object. Feature queries answer false, confirming
 * credentials and token labels return null, and editing properties, getting tokens and updating
 * credentials throw.
 */
package org.dmfs.webcal;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;


/**
 * Declares the app's account type to Android. Adding an account opens {@link DummyAuthenticatorActivity}; the app creates its account itself.
 */
public class AuthenticatorService extends Service
{
	private Authenticator authenticator;


	@Override
	public IBinder onBind(Intent intent)
	{
		// Created on the first bind and kept, so every later bind returns the same binder.
		if (authenticator == null)
		{
			authenticator = new Authenticator(this);
		}
		return authenticator.getIBinder();
	}


	static final class Authenticator extends AbstractAccountAuthenticator
	{
		private final Context context;


		Authenticator(Context context)
		{
			super(context);
			this.context = context;
		}


		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
		{
			Bundle result = new Bundle();
			// The framework starts this intent; the response extra lets the activity report its
			// outcome back to whoever asked for the account.
			result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, DummyAuthenticatorActivity.class).putExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
			return result;
		}


		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}


		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}


		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			throw new UnsupportedOperationException();
		}


		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return null;
		}


		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			throw new UnsupportedOperationException();
		}


		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			Bundle result = new Bundle();
			// The answer is false whatever features are asked for, even none.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
