package org.dmfs.webcal;

/**
 * Fixed ids of string resources; res/values/public.xml pins them.
 */
public final class Strings
{
	public static final int navbarTitle = 0x7f0e0004;
	public static final int seasonFormat = 0x7f0e0005;
	public static final int allDay = 0x7f0e0006;
}
