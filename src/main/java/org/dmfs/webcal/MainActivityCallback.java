/*
 * Wraps another transaction callback so that each result is first reported to the tracker under
 * the given event source. A success logs the transaction id and refreshes the main activity, and a
 * failure logs the result message. The wrapped callback then always receives the same result and
 * transaction.
 */
package org.dmfs.webcal;

import com.teldavo.analytics.TransactionState;
import com.teldavo.analytics.Tracker;

import org.dmfs.webcal.utils.transaction.Transaction;
import org.dmfs.webcal.utils.transaction.TransactionCallback;
import org.dmfs.webcal.utils.transaction.TransactionResult;

final class MainActivityCallback implements TransactionCallback
{

	final MainActivity activity;

	private final String eventSource;

	private final TransactionCallback delegate;


	MainActivityCallback(MainActivity activity, String eventSource, TransactionCallback delegate)
	{
		this.activity = activity;
		this.eventSource = eventSource;
		this.delegate = delegate;
	}


	@Override
	public final void onResult(TransactionResult result, Transaction transaction)
	{
		if (result.isSuccess())
		{
			Tracker.trackTransaction(transaction.getId(), TransactionState.SUCCEEDED, null, eventSource);
			activity.refresh();
		}
		else if (result.isFailure())
		{
			// No transaction id is logged on failure, only the result message.
			Tracker.trackTransaction(null, TransactionState.FAILED, result.getMessage(), eventSource);
		}
		// Also reached for results that are neither success nor failure, which skip tracking.
		delegate.onResult(result, transaction);
	}
}
