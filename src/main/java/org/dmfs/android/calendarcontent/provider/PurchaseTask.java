/*
 * Runnable that passes a purchase's details to the provider's service helper and, when the helper
 * reports success, records a registered_purchase flag in the provider's preferences.
 */
package org.dmfs.android.calendarcontent.provider;

/**
 * A task that registers a purchase.
 */
final class PurchaseTask implements Runnable
{
	final CalendarContentProvider provider;

	private final String productId;
	private final String purchaseToken;
	private final String packageName;
	private final String signature;
	private final float price;
	private final String currency;


	PurchaseTask(CalendarContentProvider provider, String productId, String purchaseToken, String packageName, String signature, float price, String currency)
	{
		this.provider = provider;
		this.productId = productId;
		this.purchaseToken = purchaseToken;
		this.packageName = packageName;
		this.signature = signature;
		this.price = price;
		this.currency = currency;
	}


	@Override
	public final void run()
	{
		if (provider.serviceHelper.updateItem(productId, purchaseToken, signature, price, currency))
		{
			// apply() writes asynchronously; when updateItem returns false, the flag is left as it
			// was.
			provider.preferences.edit().putBoolean("registered_purchase", true).apply();
		}
	}
}
