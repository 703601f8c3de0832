package org.dmfs.android.calendarcontent.provider;

import android.content.Context;

/**
 * A cache for the Uris used by the content provider.
 * 
 * @see UriTable
 */
public final class ProviderUriCache
{
	/**
	 * This Uri Table.
	 */
	private static UriTable uriTable;


	static synchronized UriTable getUris(Context context)
	{
		// Built once on first use and then shared; synchronized so two threads cannot both build
		// it.
		if (uriTable == null)
		{
			// the authority is derived from the package name
			String authority = context.getApplicationInfo().packageName + ".calendarcontentprovider";
			// Only the registered paths below resolve; getUri returns null for any other path.
			uriTable = new UriTable(authority);
			uriTable.register("contentitem/sections");
			uriTable.register("contentitem");
			uriTable.register("contentitem/starred");
			uriTable.register("contentitem/most_popular");
			uriTable.register("section");
			uriTable.register("section/items");
			uriTable.register("subscribed_calendars");
			uriTable.register("icon");
			uriTable.register("payment_status");
			uriTable.register("subscription_id");
		}
		return uriTable;
	}
}
