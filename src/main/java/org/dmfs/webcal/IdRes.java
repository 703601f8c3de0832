package org.dmfs.webcal;

public final class IdRes
{
	/**
	 * Fixed resource IDs used by name in this package.
	 */
	public static final int idPrimary = 2131361793;
	public static final int idSecondary = 2131361792;
}
