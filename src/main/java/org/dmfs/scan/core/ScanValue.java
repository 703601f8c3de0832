package org.dmfs.scan.core;

/**
 * A bean that carries the result of a scan.
 * 
 */
public abstract class ScanValue
{
	/**
	 * Returns the associated strategy.
	 * 
	 * @return
	 */
	public abstract ScanStrategy getStrategy();

	/**
	 * Sets this values content. It's value type depends on it's implementation.
	 * 
	 * @param value
	 */
	public abstract void setValue(Object value);

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public abstract String toString();
}
