package org.dmfs.android.calendarcontent.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Helper to update the payment status of the provider.
 * 
 */
public final class PaymentStatusUpdater implements PaymentStatusColumns
{
	/**
	 * Shared Uri for reading and updating the payment status row.
	 */
	public static Uri getUri(Context context)
	{
		return ProviderUriCache.getUris(context).getUri("payment_status");
	}


	/**
	 * Informs the provider that the user has payed via Google Play.
	 * 
	 * @param context
	 *            A context.
	 */
	public static void setGooglePayment(Context context)
	{
		// Only the processor name is written; no selection is passed, so the provider decides
		// which rows change.
		ContentValues values = new ContentValues(1);
		values.put(PAYMENT_PROCESSOR, "Google");
		context.getContentResolver().update(getUri(context), values, null, null);

	}


	/**
	 * Informs the provider that the user uses a free trial.
	 * 
	 * @param context
	 *            A Context.
	 */
	public static void setFreeTrial(Context context)
	{
		// Same update as setGooglePayment with a different processor value; the return count is
		// ignored.
		ContentValues values = new ContentValues(1);
		values.put(PAYMENT_PROCESSOR, "FreeTrial");
		context.getContentResolver().update(getUri(context), values, null, null);
	}
}
