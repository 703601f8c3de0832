/*
 * Builds the JSON body sent for a batch of hits. It holds a system object with device details, the
 * batch timestamp, a uuid, and a hits array that contains each hit's own JSON in list order.
 */
package com.teldavo.analytics.hit;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadBuilder
{
    /**
     * Each getter's value is put as it is; with org.json, a null value leaves the key out instead
     * of writing null.
     */
    private static JSONObject deviceJson(AnalyticsEvent device)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("language", device.getLanguage());
            json.put("country", device.getCountry());
            json.put("screenResolution", device.getScreenResolution());
            json.put("appBundleIdentifier", device.getAppBundleIdentifier());
            json.put("appVersion", device.getAppVersion());
            json.put("deviceHardwareModel", device.getDeviceHardwareModel());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject buildPayload(AnalyticsEvent event, List hits, long timestamp, String uuid)
    {
        JSONObject payload = new JSONObject();
        try
        {
            payload.put("system", deviceJson(event));
            payload.put("timestamp", timestamp);
            payload.put("uuid", uuid);
            JSONArray hitArray = new JSONArray();
            // Every element must be a Hit, or the cast throws a ClassCastException, which this
            // method does not catch.
            Iterator hitIter = hits.iterator();
            while (hitIter.hasNext())
            {
                hitArray.put(((Hit) hitIter.next()).toJson());
            }
            payload.put("hits", hitArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return payload;
    }
}
