package org.dmfs.webcal.utils.transaction;

/**
 * The outcome of a {@link Transaction}: success, or failure with a message.
 */
public final class TransactionResult
{
	private final boolean success;
	/**
	 * null on success; on failure TaskManager never leaves it null.
	 */
	private final String message;


	/**
	 * Package-private: only code in this package creates results.
	 */
	TransactionResult(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}


	public boolean isSuccess()
	{
		return success;
	}


	public boolean isFailure()
	{
		return !success;
	}


	public String getMessage()
	{
		return message;
	}
}
