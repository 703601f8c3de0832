/*
 * A transaction hit that adds transaction details to the common fields. Price is fixed at 0.0 and
 * currency at null, so every hit writes a price of 0.0 and no currency. The id, state and error
 * description are written only when they are not null.
 */
package com.teldavo.analytics.hit;

import com.teldavo.analytics.TransactionState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction hit.
 * 
 */
public final class TransactionHit extends Hit
{
    private final String transactionId;
    private final TransactionState state;
    private final Float price;
    private final String currency;
    private final String errorDescription;

    /**
     * Tracker.trackTransaction passes the transaction id (null for a failure) and the failure's
     * message.
     */
    public TransactionHit(String transactionId, TransactionState state, String errorDescription, String productIdentifier)
    {
        // The product identifier is the only identifier passed to Hit, so the page id and item id
        // stay null.
        super(System.currentTimeMillis(), "transaction", null, null, productIdentifier);
        this.transactionId = transactionId;
        this.state = state;
        // A boxed Float that is never null here, so the null check in toJson always passes.
        price = 0.0F;
        currency = null;
        this.errorDescription = errorDescription;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = super.toJson();
        try
        {
            if (transactionId != null)
            {
                json.put("transactionId", transactionId);
            }
            if (state != null)
            {
                // The state is written using its toString(), so the JSON value depends on how
                // TransactionState renders itself.
                json.put("state", state.toString());
            }
            if (price != null)
            {
                json.put("price", price);
            }
            if (currency != null)
            {
                json.put("currency", currency);
            }
            if (errorDescription != null)
            {
                json.put("errorDescription", errorDescription);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
