package org.dmfs.webcal;

/**
 * Fixed ids of id resources; res/values/public.xml pins them.
 */
public final class Ids
{
	/**
	 * Each value must equal the id public.xml pins for it; change both together.
	 */
	public static final int starredCheckbox = 0x7f0a0003;
	public static final int endTimeLabel = 0x7f0a0004;
	public static final int endTime = 0x7f0a0005;
	public static final int description = 0x7f0a0006;
}
