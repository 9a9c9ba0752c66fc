/*
 * Adds the install referrer text to the identity JSON as a referrer field, so one encrypted post
 * carries both. Everything else follows the parent request.
 */
package com.android.request;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity post with the install referrer added, for channel attribution.
 */
public class ChannelRequest extends AidSigRequest {
    private final String referrer;

    public ChannelRequest(Context context, String referrer, int method, String url,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        this.referrer = referrer;
    }

    @Override
    protected JSONObject identity() throws JSONException {
        // put returns the same object, so the parent's JSON is extended in place; a null referrer
        // leaves the field out.
        return super.identity().put("referrer", referrer);
    }
}
