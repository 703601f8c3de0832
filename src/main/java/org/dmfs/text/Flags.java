/*
 * Bit-mask test, e.g. hasFlags(9, 1) is true and hasFlags(9, 2) false.
 */
package org.dmfs.text;

public final class Flags
{
	public static boolean hasFlags(int flagset, int flags)
	{
		return ((flagset & flags) == flags);
	}
}
