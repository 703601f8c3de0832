package org.dmfs.webcal;

/**
 * Resource IDs used as text appearances of menu items.
 */
public final class StyleRes
{
	/**
	 * The menu adapter uses the second for the checked item, the first otherwise.
	 */
	public static final int navbarItem = 2131165198;
	public static final int navbarItemChecked = 2131165199;
}
