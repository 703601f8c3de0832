/*
 * Base class for every analytics hit. It stores a timestamp and optional identifiers and turns
 * them into a JSON object, which subclasses extend with their own keys. The timestamp is always
 * written; every other field is added only when it is not null.
 */
package com.teldavo.analytics.hit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class representing an analytics hit. Subclasses should specify the hit type and call super with the
 * appropriate parameters according to their kind.
 * 
 */
public abstract class Hit
{
    private final long timestamp;
    private final String type;
    private final String pageId;
    private final String itemId;
    private final String cityId;
    private final String productIdentifier;
    private final String url;

    public Hit(long timestamp, String type, String pageId, String itemId, String productIdentifier)
    {
        // Stored in whole seconds while callers pass milliseconds; for example 5,999 ms becomes 5.
        this.timestamp = timestamp / 1000L;
        this.type = type;
        this.pageId = pageId;
        this.itemId = itemId;
        // The city id and the url are always null, so toJson never writes them.
        this.cityId = null;
        this.productIdentifier = productIdentifier;
        url = null;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("timestamp", timestamp);
            if (type != null)
            {
                json.put("type", type);
            }
            if (pageId != null)
            {
                json.put("pageId", pageId);
            }
            if (itemId != null)
            {
                json.put("itemId", itemId);
            }
            if (cityId != null)
            {
                json.put("cityId", cityId);
            }
            if (productIdentifier != null)
            {
                json.put("productIdentifier", productIdentifier);
            }
            if (url != null)
            {
                json.put("url", url);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
