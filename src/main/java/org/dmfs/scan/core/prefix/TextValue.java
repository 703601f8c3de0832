/*
 * Holds the line text that PrefixStrategy.applyText stores through setValue, and returns it from
 * toString.
 */
package org.dmfs.scan.core.prefix;

import org.dmfs.scan.core.ScanStrategy;
import org.dmfs.scan.core.ScanValue;

/**
 * A {@link ScanValue} that holds text.
 * 
 */
public final class TextValue extends ScanValue
{

	protected String text;
	protected PrefixStrategy strategy;

	public TextValue(PrefixStrategy strategy)
	{
		this.strategy = strategy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.ScanValue#getStrategy()
	 */
	@Override
	public final ScanStrategy getStrategy()
	{
		return strategy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.ScanValue#setValue(java.lang.Object)
	 */
	@Override
	public final void setValue(Object value)
	{
		// A value that is not a String fails with ClassCastException.
		this.text = (String) value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.scan.core.ScanValue#toString()
	 */
	@Override
	public final String toString()
	{
		// Null until setValue has been called.
		return text;
	}
}
