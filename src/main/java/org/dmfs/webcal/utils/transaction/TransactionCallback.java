package org.dmfs.webcal.utils.transaction;

/**
 * Receives the result of a {@link Transaction} on the main thread.
 */
public interface TransactionCallback
{
	/**
	 * Called on the main thread once per run transaction, failures included.
	 */
	public void onResult(TransactionResult result, Transaction transaction);
}
