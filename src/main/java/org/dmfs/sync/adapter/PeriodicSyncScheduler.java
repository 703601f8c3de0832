package org.dmfs.sync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class that handles the scheduling of periodic syncs.
 * 
 */
public final class PeriodicSyncScheduler
{
	/**
	 * Adds a periodic sync for every authority the given account is syncable with.
	 * 
	 * @param account
	 *            The {@link Account} to sync.
	 * @param extras
	 *            The extras of the periodic sync.
	 */
	public static void schedulePeriodicSync(Account account, Bundle extras)
	{
		// schedule a periodic sync every 30 min
		List<String> authorities = new ArrayList<String>();
		for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes())
		{
			String authority = syncAdapterType.authority;
			// A sync adapter type can be listed more than once per authority, so duplicates are
			// skipped; only authorities with a positive syncable state are kept.
			if (ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority))
			{
				authorities.add(authority);
			}
		}
		for (String authority : authorities)
		{
			// The period is in seconds: 1800 s is 30 minutes. Adding a periodic sync again with
			// the same extras updates the period instead of adding another.
			ContentResolver.addPeriodicSync(account, authority, extras, 1800);
		}
	}
}
