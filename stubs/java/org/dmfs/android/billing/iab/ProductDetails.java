/*
 * Part of the billing client stand-in (see BillingClient).
 */
package org.dmfs.android.billing.iab;

public final class ProductDetails
{
	private final String purchaseToken;
	private final String packageName;


	public ProductDetails(String purchaseToken, String packageName)
	{
		this.purchaseToken = purchaseToken;
		this.packageName = packageName;
	}


	public String getPurchaseToken()
	{
		return purchaseToken;
	}


	public String getPackageName()
	{
		return packageName;
	}
}
