package org.dmfs.webcal;

/**
 * Fixed ids of menu resources; res/values/public.xml pins them.
 */
public final class MenuRes
{
	public static final int navigation = 0x7f0f0000;
}
