package org.dmfs.android.calendarcontent.provider;

import android.provider.BaseColumns;

/**
 * Interface with the columns of the payment status.
 * 
 */
public interface PaymentStatusColumns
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
	 * The selected payment processor.
	 */
	public final static String PAYMENT_PROCESSOR = "payment_processor";

	/**
	 * The expiration date.
	 */
	public final static String EXPIRATION_TIME = "expiration_time";

	/**
	 * Projection containing all columns in a proper order.
	 */
	public final static String[] PROJECTION =
	{
		ID,
		PAYMENT_PROCESSOR,
		EXPIRATION_TIME
	};
}
