/*
 * Checks the app's account through Android's account framework. It covers the manifest's
 * authenticator service and its metadata, the creation of a single account with user data RO set
 * to "true", and the authenticators chosen by a scheme prefix for HTTP access. It uses the
 * Robolectric application directly, without the services of the catalog tests.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.AccountAuthenticatorFactory;
import org.dmfs.android.authenticator.AuthenticatorFailureException;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.http.AuthSchemeProvider;
import org.dmfs.android.calendarcontent.utils.AccountHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;


@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	private final Context context = RuntimeEnvironment.getApplication();


	@Test
	public void createsTheAppsAccountOnceThroughTheDeclaredAuthenticator() throws Exception
	{
		String type = context.getString(R.string.org_dmfs_android_calendarcontent_account_type);

		// the manifest declares the authenticator for the account type
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent("android.accounts.AccountAuthenticator"),
			PackageManager.GET_META_DATA);
		// The first service answering the authenticator action must be AuthenticatorService.
		assertEquals(AuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
		XmlResourceParser xml = services.get(0).serviceInfo.loadXmlMetaData(context.getPackageManager(), "android.accounts.AccountAuthenticator");
		// Skips to the first element of the metadata; its accountType resource must name the app's
		// account type.
		while (xml.next() != XmlResourceParser.START_TAG)
		{
		}
		assertEquals(type, context.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0)));

		// adding an account from the settings opens DummyAuthenticatorActivity
		Bundle added = new AuthenticatorService.Authenticator(context).addAccount(null, type, null, null, null);
		assertEquals("org.dmfs.webcal.DummyAuthenticatorActivity", ((Intent) added.getParcelable(AccountManager.KEY_INTENT)).getComponent().getClassName());

		// With true the account is created when missing. A later call with false finds the same
		// account, and only one account of that type exists.
		Account account = AccountHelper.getOrCreateAccount(context, true);
		assertEquals(type, account.type);
		assertEquals("true", AccountManager.get(context).getUserData(account, "RO"));
		assertEquals(account, AccountHelper.getOrCreateAccount(context, false));
		assertEquals(1, AccountManager.get(context).getAccountsByType(type).length);
	}


	@Test
	public void authenticatesAnonymouslyOrWithThePassword() throws Exception
	{
		Account account = AccountHelper.getAccount(context);
		// The anonymous: prefix gives a provider that sets no credentials on the client and has no
		// auth scheme factory.
		AuthSchemeProvider anonymous = AccountAuthenticatorFactory.getAuthenticator(context, "anonymous:").getAuthenticatedAccount(context, account)
			.getAuthSchemeProvider();
		DefaultHttpClient client = new DefaultHttpClient();
		anonymous.configure(client);
		assertNull(client.getCredentialsProvider().getCredentials(AuthScope.ANY));
		assertNull(anonymous.getAuthSchemeFactory());

		try
		{
			// The password: prefix must fail with AuthenticatorFailureException while the account
			// has no password.
			AccountAuthenticatorFactory.getAuthenticator(context, "password:").getAuthenticatedAccount(context, account);
			fail("an account without password can't authenticate with one");
		}
		catch (AuthenticatorFailureException e)
		{
			// expected
		}

		// Once a password is set, the provider is a Password. It puts that password on the client
		// for any scope and supplies an auth scheme factory.
		AccountManager.get(context).setPassword(account, "secret");
		AuthSchemeProvider password = AccountAuthenticatorFactory.getAuthenticator(context, "password:").getAuthenticatedAccount(context, account)
			.getAuthSchemeProvider();
		assertTrue(password instanceof Password);
		password.configure(client);
		assertEquals("secret", client.getCredentialsProvider().getCredentials(AuthScope.ANY).getPassword());
		assertNotNull(password.getAuthSchemeFactory());
	}
}
