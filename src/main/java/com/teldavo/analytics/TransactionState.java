package com.teldavo.analytics;

/**
 * The outcome of a transaction; its name is sent as the hit's "state".
 */
public enum TransactionState
{
	/**
	 * The constant name is sent as it is, so renaming a constant changes the value sent.
	 */
	SUCCEEDED, FAILED
}
