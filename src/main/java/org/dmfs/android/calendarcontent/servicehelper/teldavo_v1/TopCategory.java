/*
 * Parses the top-level page response: the shared item fields, an optional array of sections, and
 * an optional subscription id that ServiceHelper stores and announces to observers.
 */
package org.dmfs.android.calendarcontent.servicehelper.teldavo_v1;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TopCategory extends WebCalItem
{
	/**
	 * Null when the response has no page_sections, in which case getSectionCount reports 0.
	 */
	private Section[] sections;
	public final String subscriptionId;


	public TopCategory(JSONObject json) throws JSONException
	{
		super(json);
		try
		{
			if (json.has("page_identifier"))
			{
				identifier = json.getString("page_identifier");
			}

			if (json.has("page_sections"))
			{
				JSONArray jArray = json.getJSONArray("page_sections");
				sections = new Section[jArray.length()];
				for (int i = 0; i < jArray.length(); i++)
				{
					JSONObject sec = jArray.getJSONObject(i);
					sections[i] = new Section(sec);
				}
			}

			if (json.has("app_subscription_identifier"))
			{
				String tempSubscriptionId = json.getString("app_subscription_identifier");
				// An empty subscription id counts as absent, so callers only have to check for
				// null.
				subscriptionId = TextUtils.isEmpty(tempSubscriptionId) ? null : tempSubscriptionId;
			}
			else
			{
				subscriptionId = null;
			}

		}
		catch (JSONException e)
		{
			Log.e("TopCategory", "Missing field or Another JSON execption");
			Log.d("TopCategory", "Exception Message: " + e.getMessage());
			e.printStackTrace();
			// The original message is only logged, and callers see a generic exception. Failures
			// in the super constructor happen outside this try and pass through unchanged.
			throw new JSONException("Unable to instantiate top category");
		}
	}


	public final int getSectionCount()
	{
		return sections == null ? 0 : sections.length;
	}


	/**
	 * Callers keep position below getSectionCount. With no sections the array is null, and any
	 * position throws.
	 */
	public final Section getSection(int position)
	{
		return sections[position];
	}
}
