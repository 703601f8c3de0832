/*
 * Part of the billing client stand-in (see BillingClient).
 */
package org.dmfs.android.billing.iab;

public final class BillingException extends Exception
{
	public BillingException(String message)
	{
		super(message);
	}
}
