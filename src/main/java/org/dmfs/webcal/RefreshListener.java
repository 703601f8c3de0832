package org.dmfs.webcal;

/**
 * Listener that is informed about the outcome of an update.
 * 
 */
public interface RefreshListener
{

	/**
	 * Called when an update has finished.
	 */
	public void onUpdated();

	/**
	 * Called when an update has failed.
	 */
	public void onFailed();

}
