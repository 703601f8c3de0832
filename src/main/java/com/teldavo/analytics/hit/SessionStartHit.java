/*
 * Marks the start of a session and carries the app name under the key name when it is not null.
 */
package com.teldavo.analytics.hit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session-start hit.
 * 
 */
public final class SessionStartHit extends Hit
{
    private final String name;

    public SessionStartHit(String name)
    {
        // No page, item or product id is passed, so only timestamp, type and name can be written.
        super(System.currentTimeMillis(), "session-start", null, null, null);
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
