package org.dmfs.android.calendarcontent.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.dmfs.android.calendarcontent.utils.AccountHelper;

/**
 * Receiver that gets called when the system boots up to get the content provider initialized at boot.
 * 
 */
public class OnBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// if there is no account, just query the provider
		if (AccountHelper.getOrCreateAccount(context, false) == null)
		{
			// A query is enough to make the system create the provider; the selection
			// calendar_item_id=0 keeps the result small, and any failure is ignored so a boot
			// broadcast never crashes the app.
			try
			{
				// query the provider
				Cursor cursor = context.getContentResolver().query(ProviderUriCache.getUris(context).getUri("subscribed_calendars"), null, "calendar_item_id=0", null, null);
				if (cursor != null)
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				// in case of an exception, just ignore.
			}
		}
	}

}
