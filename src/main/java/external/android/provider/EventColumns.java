package external.android.provider;

import android.provider.CalendarContract.Events;


/**
 * The calendar provider's event columns under the names the sync code uses.
 */
public interface EventColumns
{
	/** holds the digest of the event's feed data */
	public static final String SYNC_UID = Events.SYNC_DATA1;
	public static final String DIRTY = Events.DIRTY;
	public static final String ORIGINAL_SYNC_ID = Events.ORIGINAL_SYNC_ID;
	/**
	 * PRIVACY and VISIBILITY map to the access level and availability columns, not to provider
	 * columns of the same name.
	 */
	public static final String PRIVACY = Events.ACCESS_LEVEL;
	public static final String VISIBILITY = Events.AVAILABILITY;
}
