/*
 * Queues ContentProviderOperations and submits them to one content provider authority as a single
 * ContentResolver.applyBatch call. Callers add operations, may read size(), then call execute(),
 * which empties the queue whether the batch succeeds or throws.
 */
package org.dmfs.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.dmfs.log.DebugLog;

public final class BatchOperations
{

	private final String tag = "org.dmfs.carddav.syncadapter.BatchOperations";

	ArrayList operations = null;

	private final String authority;

	private ContentProviderResult[] results;
	private final ContentResolver resolver;


	public BatchOperations(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		operations = new ArrayList();
		this.authority = authority;
	}


	public final int size()
	{
		return operations.size();
	}


	public final void add(ContentProviderOperation op)
	{
		operations.add(op);
	}


	/**
	 * execute the queued operations and wipe the queue afterwards, successful or not
	 * 
	 * @return true on success, false if nothing was queued or the execution failed
	 */
	public final boolean execute()
	{
		boolean result = false;

		// make sure there's actually something to do!
		if (operations.size() != 0)
		{

			DebugLog.info(tag, "executing " + operations.size() + " database operations");

			try
			{

				// Each successful batch overwrites the stored results; a failed batch leaves the
				// results of the previous batch in place.
				results = resolver.applyBatch(authority, operations);
			}
			catch (OperationApplicationException e)
			{
				DebugLog.debug(tag, "storing contact data failed", e);
				// The queue is also cleared on each failure path, so a failed batch is dropped and
				// not resubmitted by the next execute().
				operations.clear();
				return result;
			}
			catch (RemoteException e)
			{
				DebugLog.debug(tag, "storing contact data failed", e);
				operations.clear();
				return result;
			}
			DebugLog.verbose(tag, "execution finished");
			operations.clear();
			result = true;
		}

		return result;

	}

}
