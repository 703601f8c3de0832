package external.android.provider;

/**
 * Facts about the calendar provider the app writes to.
 */
public final class CalendarProvider
{
	/** whether it is the provider of Android before 4.0, which lacks the deleted and dirty handling; never here */
	public static final boolean LEGACY = false;
}
