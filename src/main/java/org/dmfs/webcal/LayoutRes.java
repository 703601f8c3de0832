/*
 * Holds two int constants named for layouts, which other code references statically.
 */
package org.dmfs.webcal;

public final class LayoutRes
{
	public static final int navbarItem = 2130968578;
	public static final int preferencesActivity = 2130968579;
}
