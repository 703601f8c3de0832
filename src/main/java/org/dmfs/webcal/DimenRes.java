package org.dmfs.webcal;

/**
 * Resource IDs used as text appearances of menu items.
 */
public final class DimenRes
{
	/**
	 * The menu adapter uses the second for the checked item, the first otherwise.
	 */
	public static final int dimenFirst = 2131165198;
	public static final int dimenSecond = 2131165199;
}
