/*
 * Common base for parsed page and calendar entries. The constructor reads the shared fields from
 * one JSON object, and subclass constructors set identifier afterwards. Optional keys that are
 * missing, or that hold JSON null where the code checks for it, leave their fields null.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.text.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebCalItem
{
	/**
	 * Package-private, so the subclass constructors can set it after this constructor has run.
	 */
	String identifier;
	/**
	 * Holds -1 when the JSON has no item_id.
	 */
	int itemId;
	String title;
	String description;
	String categoryName;
	Icon icon;
	String url;
	String productTitle;
	String season;
	String sport;
	String country;
	String subtitle;
	private JSONObject json;

	/**
	 * Maps category_id 1 through 5 to names; any other id leaves categoryName null.
	 */
	private final static Map CATEGORY_NAMES = new HashMap(10);
	static
	{
		CATEGORY_NAMES.put(1, "holidays");
		CATEGORY_NAMES.put(2, "sport");
		CATEGORY_NAMES.put(3, "weather");
		CATEGORY_NAMES.put(4, "finance");
		CATEGORY_NAMES.put(5, "misc");
	}


	public WebCalItem(JSONObject json) throws JSONException
	{
		this.json = json;
		try
		{
			// optString never returns null, so this check cannot throw. An item without "name"
			// takes its section_title.
			title = json.optString("name", json.optString("section_title"));
			if (title == null)
			{
				throw new JSONException("No title of any kind prent");
			}

			// optString gives an empty string for a missing key, so icon is never null and a
			// missing icon appears as an empty url.
			icon = new Icon(json.optString("icon"), StringUtils.unquote(json.optString("icon_etag")));
			url = json.optString("url");
			itemId = json.optInt("item_id", -1);

			if (json.has("product_title"))
			{
				productTitle = json.getString("product_title");
			}

			if (json.has("description"))
			{
				description = json.getString("description");
			}

			if (json.has("category_id") && !json.isNull("category_id"))
			{
				// getInt throws on a category_id that is not numeric, and the catch below wraps
				// that exception.
				categoryName = (String)CATEGORY_NAMES.get(json.getInt("category_id"));
			}

			if (json.has("season") && !json.isNull("season"))
			{
				season = json.getString("season");
			}

			if (json.has("sport") && !json.isNull("sport"))
			{
				sport = json.getString("sport");
			}

			if (json.has("subtitle") && !json.isNull("subtitle"))
			{
				subtitle = json.getString("subtitle");
			}

			if (json.has("country") && !json.isNull("country"))
			{
				country = json.getString("country");
			}

		}
		catch (JSONException e)
		{
			Log.d("WebCalItem", "JSON Parse Exception");
			e.printStackTrace();
			// The new exception keeps the original message in its text, so the failing key stays
			// visible to the caller.
			throw new JSONException("WebCalItem exception: " + e.getMessage());
		}
	}


	public final Icon getIcon()
	{
		return icon;
	}


	public final String getUrl()
	{
		return url;
	}


	public final String getTitle()
	{
		return title;
	}
}
