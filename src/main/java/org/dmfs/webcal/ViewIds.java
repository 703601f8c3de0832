package org.dmfs.webcal;

/**
 * Fixed ids of id resources; res/values/public.xml pins them.
 */
public final class ViewIds
{
	public static final int divider = 0x7f0a0007;
}
