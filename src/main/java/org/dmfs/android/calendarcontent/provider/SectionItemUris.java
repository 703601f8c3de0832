package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

/**
 * Helper for getting Uris to access the section item table.
 * 
 */
public final class SectionItemUris
{
	/**
	 * The content: URI for the section items of the section with the given id.
	 */
	public static Uri getSectionItemUri(Context context, long id)
	{
		// Appends the section id to section/items, for example id 3 gives section/items/3.
		return ContentUris.withAppendedId(ProviderUriCache.getUris(context).getUri("section/items"), id);
	}
}
