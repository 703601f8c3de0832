/*
 * Part of the billing client stand-in (see BillingClient).
 */
package org.dmfs.android.billing.iab;

public final class InventoryResult
{
	private final boolean success;
	private final String error;


	public InventoryResult(boolean success, String error)
	{
		this.success = success;
		this.error = error;
	}


	public boolean isSuccess()
	{
		return success;
	}


	public String getError()
	{
		return error;
	}
}
