/*
 * Holds four int constants named for drawer and subscription strings, for static reference.
 */
package org.dmfs.webcal;

public final class StringRes
{
	public static final int drawerOpen = 2131623936;
	public static final int drawerClose = 2131623937;
	public static final int subscribe = 2131623938;
	public static final int unsubscribe = 2131623939;
}
