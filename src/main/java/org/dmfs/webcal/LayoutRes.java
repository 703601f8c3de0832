package org.dmfs.webcal;

public final class LayoutRes
{
	/**
	 * Fixed resource ID used by name in this package.
	 */
	public static final int layoutFirst = 2130968578;
}
