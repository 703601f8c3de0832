package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Set of helper methods to get the Uris for subscribed calendars table.
 * 
 */
public final class SubscribedCalendarUris
{
	public static Uri getUri(Context context)
	{
		// Base Uri of the subscribed_calendars table, without an item id.
		return ProviderUriCache.getUris(context).getUri("subscribed_calendars");
	}


	/**
	 * The content: URI for the item with the given id from the subscribed_calendar table.
	 */
	public static Uri getItemUri(Context context, long id)
	{
		return ContentUris.withAppendedId(ProviderUriCache.getUris(context).getUri("subscribed_calendars"), id);
	}


	/**
	 * Helper method to add new subscribed calendar to the database with a certain Content Item ID
	 * 
	 * @param context
	 *            A Context.
	 * @param itemId
	 *            The item id to subscribe to.
	 * @param name
	 *            The calendar name
	 * @param color
	 *            The calendar color (as argb {@link Integer})
	 * @return An {@link Uri} referencing the inserted subscribed calendar
	 */
	public final static Uri insertSubscribedCalendar(Context context, long itemId, String name, int color)
	{
		// The capacity of 4 is only a hint; five values are put and the map grows as needed.
		ContentValues values = new ContentValues(4);
		// calendar_item_id has a unique index, so a second insert for the same item fails inside
		// the provider.
		values.put("calendar_item_id", itemId);
		values.put("calendar_name", name);
		values.put("calendar_color", color);
		// New subscriptions start with both the calendar and its sync turned on.
		values.put("calendar_enabled", 1);
		values.put("sync_enabled", 1);
		return context.getContentResolver().insert(ProviderUriCache.getUris(context).getUri("subscribed_calendars"), values);
	}


	/**
	 * Helper method for updating subscribed calendars
	 * 
	 * @param context
	 *            A {@link Context}
	 * @param uri
	 *            The {@link Uri} of the subscribed calendar.
	 * @param values
	 *            A {@link ContentValues} object with the value changes to store
	 * @return {@code true} if at least one row has been updated, {@code false} if nothing has changed.
	 */
	public final static boolean updateSubscribedCalendar(Context context, Uri uri, ContentValues values)
	{
		// No selection is passed, so the Uri alone decides which rows are updated.
		return context.getContentResolver().update(uri, values, null, null) > 0;
	}
}
