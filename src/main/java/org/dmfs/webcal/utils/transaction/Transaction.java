package org.dmfs.webcal.utils.transaction;

import java.util.concurrent.Callable;


/**
 * A piece of work, identified by an id, that the {@link TaskManager} runs off the main thread.
 */
public final class Transaction
{
	private final String id;
	/**
	 * Package-private, so only code in this package, such as TaskManager, can run the work.
	 */
	final Callable<?> work;


	public Transaction(String id, Callable<?> work)
	{
		this.id = id;
		this.work = work;
	}


	public String getId()
	{
		return id;
	}
}
