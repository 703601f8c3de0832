package org.dmfs.webcal;

public final class DrawableRes
{
	/**
	 * Fixed resource IDs used by name in this package.
	 */
	public static final int drawableFirst = 2130837544;
	public static final int drawableSecond = 2130837554;
	public static final int drawableThird = 2130837555;
	public static final int drawableFourth = 2130837556;
}
