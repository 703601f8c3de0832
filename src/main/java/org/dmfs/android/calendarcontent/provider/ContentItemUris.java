package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Set of helper methods for getting the Uris referencing content items.
 * 
 */
public final class ContentItemUris
{

	/**
	 * Set the item's starred flag.
	 * 
	 * @param context
	 *            A {@link Context} to access the {@link ContentResolver}.
	 * @param itemId
	 *            The ID of the item to update.
	 * @param starred
	 *            Whether the item's starred flag should be set or cleared,
	 * @return The number of updated rows, which should be 1 for success, or 0 if there is an error.
	 */
	public static int setStarred(Context context, long itemId, boolean starred)
	{
		// The provider receives starred as 1 or 0, not as a boolean.
		ContentValues values = new ContentValues(1);
		values.put("starred", starred ? 1 : 0);
		return context.getContentResolver().update(getItemUri(context, itemId), values, null, null);
	}


	/**
	 * The content:// style URI for the sections of any content item.
	 */
	static Uri getSectionsUri(Context context)
	{
		// This is the base sections Uri without an id, so observers of any item's sections can
		// register on it.
		return ProviderUriCache.getUris(context).getUri("contentitem/sections");
	}


	/**
	 * The content: URI for the content item with the given id.
	 */
	public static Uri getItemUri(Context context, long id)
	{
		return ContentUris.withAppendedId(ProviderUriCache.getUris(context).getUri("contentitem"), id);
	}


	/**
	 * The content: URI for the content items the user has marked as starred. In this case starred means he has selected it as favourite item.
	 */
	public static Uri getStarredUri(Context context)
	{
		return ProviderUriCache.getUris(context).getUri("contentitem/starred");
	}


	/**
	 * The content: URI for the sections of the content item with the given id.
	 */
	public static Uri getSectionUri(Context context, long id)
	{
		// Same base path as getSectionsUri, with the item id appended as the last segment.
		return ContentUris.withAppendedId(ProviderUriCache.getUris(context).getUri("contentitem/sections"), id);
	}

}
