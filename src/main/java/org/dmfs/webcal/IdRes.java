/*
 * Holds three int constants named for views, which other code references statically.
 */
package org.dmfs.webcal;

public final class IdRes
{
	public static final int drawerLayout = 2131361793;
	public static final int navList = 2131361792;
	public static final int preferencesContainer = 2131361794;
}
