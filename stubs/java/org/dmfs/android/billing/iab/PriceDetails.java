/*
 * Part of the billing client stand-in (see BillingClient).
 */
package org.dmfs.android.billing.iab;

public final class PriceDetails
{
	private final String signature;
	private final float price;
	private final String currency;


	public PriceDetails(String signature, float price, String currency)
	{
		this.signature = signature;
		this.price = price;
		this.currency = currency;
	}


	public String getSignature()
	{
		return signature;
	}


	public float getPrice()
	{
		return price;
	}


	public String getCurrency()
	{
		return currency;
	}
}
