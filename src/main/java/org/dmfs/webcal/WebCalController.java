package org.dmfs.webcal;

/**
 * Interface for starting requests, managing {@link RefreshListener}s and refreshing.
 * 
 */
public interface WebCalController
{

	/**
	 * Starts a request. <code>source</code> is a {@link String} describing the source of the request. <code>callback</code> is a
	 * {@link org.dmfs.webcal.utils.transaction.TransactionCallback} that receives the result.
	 * 
	 * @param source
	 *            the source of the request.
	 * @param callback
	 *            a callback that receives the result.
	 */
	public void requestSync(String source, org.dmfs.webcal.utils.transaction.TransactionCallback callback);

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
	 * @return the {@link org.dmfs.webcal.utils.transaction.TaskManager}.
	 */
	public org.dmfs.webcal.utils.transaction.TaskManager getTaskManager();

	/**
	 * Refresh the content.
	 */
	public void refresh();

}
