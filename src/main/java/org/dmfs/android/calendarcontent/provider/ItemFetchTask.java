/*
 * Background task that asks the provider's service helper to add one item, then releases the
 * item's key from the provider's pending downloads and notifies observers of the item, section
 * items and sections URIs.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.net.Uri;

import org.dmfs.log.DebugLog;

final class ItemFetchTask implements Runnable
{
	final CalendarContentProvider provider;
	private final long itemId;
	private final String itemKey;
	private final String itemExtra;
	private final Uri notifyUri;


	ItemFetchTask(CalendarContentProvider provider, long itemId, String itemKey, String itemExtra, Uri notifyUri)
	{
		this.provider = provider;
		this.itemId = itemId;
		this.itemKey = itemKey;
		this.itemExtra = itemExtra;
		this.notifyUri = notifyUri;
	}


	@Override
	public final void run()
	{
		// The flag starts true, so a thrown exception still leads to notifications; only a return
		// value of 0 suppresses them.
		boolean updated = true;
		try
		{
			if (provider.serviceHelper.addItem(itemId, itemKey, itemExtra) == 0)
			{
				updated = false;
			}
		}
		catch (Exception e)
		{
			DebugLog.error("CalendarProvider", "could not fetch item ", e);
		}
		// The key is removed whether or not the fetch succeeded, so the same item can be requested
		// again.
		CalendarContentProvider.pendingDownloads.remove(itemKey);

		if (updated)
		{
			Context context = provider.getContext();
			DebugLog.debug("CalendarProvider", "notify about change " + notifyUri.toString());
			provider.contentResolver.notifyChange(notifyUri, null);
			provider.contentResolver.notifyChange(ProviderUriCache.getUris(context).getUri("section/items"), null);
			provider.contentResolver.notifyChange(ContentItemUris.getSectionsUri(context), null);
		}
	}
}
