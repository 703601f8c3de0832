/*
 * Part of the billing client stand-in (see BillingClient).
 */
package org.dmfs.android.billing.iab;

public interface InventoryListener
{
	public void onInventoryLoaded(InventoryResult result);
}
