/*
 * A screen-view hit made of the common fields plus a name, which is written only when it is not
 * null.
 */
package com.teldavo.analytics.hit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen hit.
 * 
 */
public final class ScreenHit extends Hit
{
    private final String name;

    public ScreenHit(String name, String screen, String clientId)
    {
        // Tracker passes the app name as name, so the screen becomes the page id and the client id
        // becomes the item id.
        super(System.currentTimeMillis(), "screen", screen, clientId, null);
        this.name = name;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            if (name != null)
            {
                json.put("name", name);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
