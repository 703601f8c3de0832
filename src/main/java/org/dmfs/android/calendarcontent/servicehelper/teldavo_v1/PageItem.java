/*
 * Parses a page entry through the shared item parsing, then takes its identifier from
 * "page_identifier" when present.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageItem extends WebCalItem
{
	public PageItem(JSONObject json) throws JSONException
	{
		super(json);
		if (json.has("page_identifier"))
		{
			identifier = json.getString("page_identifier");
		}
	}
}
