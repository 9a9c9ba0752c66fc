/*
 * Creates a fresh cache map and obtains the event buffer singleton with the application context.
 */
package com.android.ads.core;

import android.content.Context;

import com.android.model.ConfigRecord;

import java.util.HashMap;

public class EventHub {
    private static HashMap<String, ConfigRecord> cacheMap;
    private static EventBuffer eventBuffer;

    protected static void init(Context context) {
        cacheMap = new HashMap<>();
        eventBuffer = EventBuffer.getInstance(context.getApplicationContext());
    }
}
