package org.dmfs.android.calendarcontent.utils;

/**
 * Not final, so it can be reassigned at runtime.
 */
public final class ProfilingConstants
{
	/**
	 * Identifier used for profiling.
	 */
	public static String profilingAction = "org.dmfs.webcal.PROFILING";
}
