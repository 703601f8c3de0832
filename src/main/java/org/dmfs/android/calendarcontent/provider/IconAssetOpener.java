/*
 * Opens a content item's icon read-only through the provider. Item 7 with tryRemote true becomes
 * the icon URI plus "/7?blocking=true". A failure to open surfaces as FileNotFoundException.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Icon Asset helper for opening icon assets.
 * 
 */
public final class IconAssetOpener
{
	public static AssetFileDescriptor openIcon(Context context, long itemId, boolean tryRemote) throws FileNotFoundException
	{
		return context.getContentResolver().openAssetFileDescriptor(
			ProviderUriCache.getUris(context).getUri("icon").buildUpon().appendPath(Long.toString(itemId))
				.appendQueryParameter("blocking", tryRemote ? "true" : "false").build(), "r");
	}
}
