package org.dmfs.android.calendarcontent.provider;

import android.provider.BaseColumns;

/**
 * Interface with the columns of the subscription id.
 * 
 */
public interface SubscriptionColumns
{
	/**
	 * The auto-increment id of this item.
	 * 
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public final static String ID = BaseColumns._ID;

	/**
	 * The subscription id.
	 */
	public final static String SUBSCRIPTION_ID = "subscription_id";

	/**
	 * Projection containing all columns in a proper order.
	 */
	public final static String[] PROJECTION =
	{
		ID,
		SUBSCRIPTION_ID
	};
}
