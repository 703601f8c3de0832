/*
 * Holds four int constants named for drawables, which other code references as static fields.
 */
package org.dmfs.webcal;

public final class DrawableRes
{
	public static final int drawerShadow = 2130837544;
	public static final int icDrawer = 2130837554;
	public static final int icLauncher = 2130837555;
	public static final int icCalendar = 2130837556;
}
