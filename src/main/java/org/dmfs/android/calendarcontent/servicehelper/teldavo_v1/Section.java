/*
 * Builds one section of a page from JSON, with an optional name and description, and turns each
 * entry of its "items" array into a page or calendar item according to its item_class.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Section
{
	public final String name;
	public final WebCalItem[] items;
	public final String description;


	public Section(JSONObject section) throws JSONException
	{
		if (section.has("name"))
		{
			name = section.getString("name");
		}
		else
		{
			name = null;
		}

		if (section.has("description"))
		{
			description = section.getString("description");
		}
		else
		{
			description = null;
		}

		// The items array is required: without it getJSONArray throws, and the section and the
		// page that contains it fail to parse.
		JSONArray itemsJson = section.getJSONArray("items");
		int max = itemsJson.length();
		WebCalItem[] known = new WebCalItem[max];
		int count = 0;

		for (int i = 0; i < max; i++)
		{
			JSONObject obj = itemsJson.getJSONObject(i);
			String itemClass = obj.getString("item_class");
			// An item_class other than page or calendar is skipped, so the items hold no null slot.
			if (itemClass.equals("page"))
			{
				WebCalItem item = new PageItem(obj.getJSONObject("item"));
				known[count++] = item;
			}
			else if (itemClass.equals("calendar"))
			{
				WebCalItem item = new CalendarItem(obj.getJSONObject("item"));
				known[count++] = item;
			}
		}
		// Trims the array to the entries kept. For example, four entries with one unknown class
		// give three items, and their indices become the positions that get stored.
		items = Arrays.copyOf(known, count);
	}
}
