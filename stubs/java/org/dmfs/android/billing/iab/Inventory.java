/*
 * Part of the billing client stand-in (see BillingClient): the purchases the user holds.
 */
package org.dmfs.android.billing.iab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public final class Inventory
{
	private final Map<String, Object[]> purchases;


	Inventory(Map<String, Object[]> purchases)
	{
		this.purchases = purchases;
	}


	public List<String> getSkus()
	{
		return new ArrayList<String>(purchases.keySet());
	}


	public int getSkuCount()
	{
		return purchases.size();
	}


	public ProductDetails getProductDetails(String sku)
	{
		return (ProductDetails) purchases.get(sku)[0];
	}


	public PriceDetails getPriceDetails(String sku)
	{
		return (PriceDetails) purchases.get(sku)[1];
	}
}
