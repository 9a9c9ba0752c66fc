/*
 * Sends a prepared batch of stored events to the SDK server and reports the outcome to one
 * optional callback. The request is the shared identity post with its payload replaced by the
 * caller's text, so the event JSON is what gets encrypted into data=. A reply whose JSON has code
 * 0 counts as success. Any other code, an unreadable reply or a network error counts as failure.
 */
package com.android.ads.core;

import android.content.Context;

import com.android.request.AidSigRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Posts the stored events' JSON to the SDK server, encrypted as every SDK request is.
 */
public class StampSender {
    private Context context;
    private SendCallback listener;

    public StampSender(Context context) {
        this.context = context;
    }

    public void setListener(SendCallback listener) {
        this.listener = listener;
    }

    public void sendStamp(final String postData) {
        AidSigRequest request = new AidSigRequest(context, Request.Method.POST, "https://www2.sdk-service.example/stamp.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stays -1 when the reply is not JSON or has no code, which then counts as
                        // failure.
                        int code = -1;
                        try {
                            code = new JSONObject(response).optInt("code", -1);
                        } catch (Exception e) {
                        }
                        // With no listener set, the reply is read and dropped.
                        if (listener == null) {
                            return;
                        }
                        if (code == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onFailure();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        }) {
            @Override
            protected String payload() {
                return postData;
            }
        };
        LaunchTracker.getRequestQueue().add(request);
    }

    public interface SendCallback {
        void onSuccess();

        void onFailure();
    }
}
