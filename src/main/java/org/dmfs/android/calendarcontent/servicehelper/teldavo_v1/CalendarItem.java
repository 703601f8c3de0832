/*
 * Parses a calendar entry through the shared item parsing, then takes its identifier from the
 * "identifier" key when present.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarItem extends WebCalItem
{
	public CalendarItem(JSONObject json) throws JSONException
	{
		super(json);
		if (json.has("identifier"))
		{
			identifier = json.getString("identifier");
		}
	}
}
