/*
 * Marks the end of a session with its length in seconds; adding one makes Tracker ask its listener
 * to flush.
 */
package com.teldavo.analytics.hit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session-end hit.
 * 
 */
public final class SessionEndHit extends Hit
{
    private final int duration;

    public SessionEndHit(int duration)
    {
        super(System.currentTimeMillis(), "session-end", null, null, null);
        this.duration = duration;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            // A zero duration, as from a session shorter than one second, is left out of the JSON.
            if (duration > 0)
            {
                json.put("duration", duration);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
