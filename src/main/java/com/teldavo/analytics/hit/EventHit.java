/*
 * An event hit that adds category, action and label to the common Hit fields, writing each one
 * only when it is not null.
 */
package com.teldavo.analytics.hit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event hit.
 * 
 */
public final class EventHit extends Hit
{
    private final String category;
    private final String action;
    private final String label;

    public EventHit(String category, String action, String label, String screen, String clientId)
    {
        // The screen becomes the page id and the client id becomes the item id; no product
        // identifier is set.
        super(System.currentTimeMillis(), "event", screen, clientId, null);
        this.category = category;
        this.action = action;
        this.label = label;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            if (category != null)
            {
                // The category is written under the key name, and the action is written under the
                // key category.
                json.put("name", category);
            }
            if (action != null)
            {
                json.put("category", action);
            }
            if (label != null)
            {
                json.put("label", label);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
