package org.dmfs.caldav.syncadapter;

/**
 * The sync settings, set by SyncAdapter.performSync from the account and the app's preferences.
 */
public final class SyncConfig
{
	/**
	 * These are static, so every sync in the process shares them; each keeps its value until
	 * changed.
	 */
	public static boolean syncAttendees = false;
	/** report broken events instead of skipping them */
	public static boolean failFast = false;
	public static boolean compatibilityMode = false;
	public static boolean strictRules = false;
	public static boolean skipZeroTriggerAlarms = false;
	public static boolean FIX_EMPTY_STATUS = true;
	public static boolean SUPPORT_ALARMS = true;
	public static boolean SUPPORT_ORGANIZER = true;
}
