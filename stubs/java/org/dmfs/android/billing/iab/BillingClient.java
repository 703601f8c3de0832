/*
 * Stand-in for the Google Play billing client, which can't be had here. It connects at once and answers an empty inventory: the user has paid
 * nothing. Only a test's own call to putPurchase adds a purchase.
 */
package org.dmfs.android.billing.iab;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;


public final class BillingClient
{
	private static final Map<String, Object[]> purchases = new LinkedHashMap<String, Object[]>();

	private boolean connected;


	public BillingClient(Context context, String licenseKey)
	{
	}


	/**
	 * For tests only: records a purchase of the given product.
	 */
	public static synchronized void putPurchase(String sku, ProductDetails product, PriceDetails price)
	{
		purchases.put(sku, new Object[] { product, price });
	}


	/**
	 * For tests only: removes all purchases.
	 */
	public static synchronized void clearPurchases()
	{
		purchases.clear();
	}


	public void connect(InventoryListener listener)
	{
		connected = true;
		listener.onInventoryLoaded(new InventoryResult(true, null));
	}


	public boolean isConnecting()
	{
		return false;
	}


	public void disconnect()
	{
		connected = false;
	}


	public Inventory queryInventory() throws BillingException
	{
		if (!connected)
		{
			throw new BillingException("not connected");
		}
		synchronized (BillingClient.class)
		{
			return new Inventory(new LinkedHashMap<String, Object[]>(purchases));
		}
	}
}
