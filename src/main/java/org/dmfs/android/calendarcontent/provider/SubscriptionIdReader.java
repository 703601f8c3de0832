package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reader for the subscription id
 * 
 */
public final class SubscriptionIdReader implements SubscriptionColumns
{
	public static Uri getUri(Context context)
	{
		return ProviderUriCache.getUris(context).getUri("subscription_id");
	}


	/**
	 * Reads the subscription id
	 * 
	 * @param context
	 *            A {@link Context} to access the content provider.
	 * @return The subscription id.
	 */
	public static String getSubscriptionId(Context context)
	{
		// PROJECTION puts _id at index 0 and subscription_id at index 1, so the index read below
		// depends on that order.
		Cursor cursor = context.getContentResolver().query(getUri(context), PROJECTION, null, null, null);
		try
		{
			// Returns null when the cursor is null or empty; only the first row is read.
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getString(1);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}
}
