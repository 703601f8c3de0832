package org.dmfs.caldav.event;

/**
 * A row of Android's Calendars table that belongs to the app's account.
 */
public final class CalendarRecord
{
	/**
	 * The Calendars _ID that the update and delete methods of CalendarAccessor take.
	 */
	public long id;
	public String name;
	/**
	 * The subscription this calendar syncs: the <code>subscribed_calendars/&lt;id&gt;</code> URI of the catalog provider.
	 */
	public String url;
	/**
	 * Read from cal_sync2; syncToken comes from cal_sync1.
	 */
	public String category;
	public String syncToken;
	public int color;
	public boolean syncEnabled;
}
