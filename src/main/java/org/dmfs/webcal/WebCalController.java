package org.dmfs.webcal;

import org.dmfs.webcal.utils.transaction.TaskManager;
import org.dmfs.webcal.utils.transaction.TransactionCallback;

/**
 * Interface for starting requests, managing {@link RefreshListener}s and refreshing.
 * 
 */
public interface WebCalController
{

	/**
	 * Starts a request. <code>source</code> is a {@link String} describing the source of the request. <code>callback</code> is a
	 * {@link TransactionCallback} that receives the result.
	 * 
	 * @param source
	 *            the source of the request.
	 * @param callback
	 *            a callback that receives the result.
	 */
	public void requestSync(String source, TransactionCallback callback);

	/**
	 * Add a {@link RefreshListener}.
	 * 
	 * @param listener
	 *            the {@link RefreshListener} to add.
	 */
	public void addListener(RefreshListener listener);

	/**
	 * Remove a {@link RefreshListener}.
	 * 
	 * @param listener
	 *            the {@link RefreshListener} to remove.
	 */
	public void removeListener(RefreshListener listener);

	/**
	 * @return the {@link TaskManager}.
	 */
	public TaskManager getTaskManager();

	/**
	 * Refresh the content.
	 */
	public void refresh();

}
