package org.dmfs.android.calendarcontent.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * A helper class to keep track of the account used by this application.
 * 
 */
public final class AccountHelper
{
	/**
	 * Cached for the life of the process once both are resolved, so the resources are only looked
	 * up on the first call.
	 */
	private static String accountName = null;
	private static String accountType = null;


	/**
	 * Returns the account that this application uses. If no such account exists this method creates one.
	 * 
	 * @param context
	 *            A context to create the account.
	 * @return An {@link Account}.
	 */
	public static Account getAccount(Context context)
	{
		return getOrCreateAccount(context, true);
	}


	/**
	 * Returns the account that this application uses. If no such account exists and <code>createIfNotExists</code> is <code>true</code> this method creates
	 * one.
	 * 
	 * @param context
	 *            A context to create the account.
	 * @param createIfNotExists
	 *            <code>true</code> If no account exist yet it will be created by this method. This operation will probably block the thread it runs on, so it
	 *            makes sense to execute it an a background thread. If set to <code>false</code> and no account exists this method returns <code>null</code>.
	 * @return An {@link Account} or <code>null</code> if no account is associated with this application and <code>createIfNotExists</code> is set to
	 *         <code>false</code>.
	 */
	public static Account getOrCreateAccount(Context context, boolean createIfNotExists)
	{
		// Both values are resolved together; an exception on the way leaves them unset, so the
		// next call retries.
		if (accountName == null || accountType == null)
		{
			// there might be a better way to determine account name and account type
			Resources res = context.getResources();
			int accountNameId = res.getIdentifier("org_dmfs_android_calendarcontent_account_name", "string", context.getPackageName());
			int accountTypeId = res.getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", context.getPackageName());
			// getIdentifier returns 0 when the resource is absent, and the app cannot pick an
			// account without these two strings.
			if (accountNameId == 0)
			{
				throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_calendarcontent_account_name?");
			}

			if (accountTypeId == 0)
			{
				throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_calendarcontent_account_type?");
			}

			accountName = res.getString(accountNameId);
			accountType = res.getString(accountTypeId);
		}

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		// Only the account type is matched; if several accounts of this type exist, the first one
		// returned is used whatever its name.
		Account account = accounts.length == 0 ? null : accounts[0];

		if (account == null && createIfNotExists)
		{
			account = new Account(accountName, accountType);
			// Blocking call; the account is added without a password.
			accountManager.addAccountExplicitly(account, null, new Bundle());

			/*
			 * Make sure autoSyncColorAndName is disabled.
			 */
			accountManager.setUserData(account, "sync_color_and_name", "false");
			// These flags are written only when the account is first created, not on later
			// lookups.
			accountManager.setUserData(account, "RO", "true");
		}

		return account;
	}
}
