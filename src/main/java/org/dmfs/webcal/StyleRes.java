package org.dmfs.webcal;

/**
 * Resource IDs used as text appearances of menu items.
 */
public final class StyleRes
{
	/**
	 * The menu adapter uses navbarItemChecked for the checked item, navbarItem otherwise.
	 */
	public static final int navbarItem = 2131165198;
	public static final int navbarItemChecked = 2131165199;
}
