/*
 * Stub calendar home resource: its href and display name are always null.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;

public class CalendarHomeResource extends AbstractResource implements HasDisplayName
{

	@Override
	public final String getHref()
	{
		return null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public final String getDisplayName()
	{
		return null;
	}

	/**
	 * Writes nothing, so a parcelled instance carries no state.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

	}
}
