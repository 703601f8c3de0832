package org.dmfs.webcal;

/**
 * Fixed ids of layout resources; res/values/public.xml pins them.
 */
public final class Layouts
{
	/**
	 * Each value must equal the id public.xml pins for it; change both together.
	 */
	public static final int categoryItem = 0x7f040004;
	public static final int pageItem = 0x7f040005;
	public static final int calendarItem = 0x7f040006;
	public static final int eventListItem = 0x7f040007;
}
