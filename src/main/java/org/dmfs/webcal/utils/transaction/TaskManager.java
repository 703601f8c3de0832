package org.dmfs.webcal.utils.transaction;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;


/**
 * Runs {@link Transaction}s one after the other on a background thread and hands each result to its callback on the main thread.
 */
public final class TaskManager
{
	/**
	 * A single thread: transactions finish in the order they were submitted, and nothing here
	 * shuts it down.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so callbacks reach the UI thread whatever thread called execute.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());


	public void execute(final Transaction transaction, final TransactionCallback callback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				TransactionResult result;
				try
				{
					// The value the work returns is discarded; only success or failure is
					// reported.
					transaction.work.call();
					result = new TransactionResult(true, null);
				}
				catch (Exception e)
				{
					// Falls back to toString, so a failure always has text; a bare
					// NullPointerException gives "java.lang.NullPointerException".
					result = new TransactionResult(false, e.getMessage() == null ? e.toString() : e.getMessage());
				}
				final TransactionResult done = result;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onResult(done, transaction);
					}
				});
			}
		});
	}
}
