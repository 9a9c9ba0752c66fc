/*
 * Builds one JSON object per record with its seven column values and returns the array as text.
 */
package com.android.ads.util;

import com.android.model.ConfigRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stored events as the JSON array that StampSender posts, keyed by their event_data columns.
 */
public class EventJsonUtil {

    public static String toJson(ArrayList<ConfigRecord> records) {
        JSONArray array = new JSONArray();
        // A JSONException stops the loop, leaving only the records put before it. An empty list
        // gives "[]". A null name, param or type leaves that key out, because org.json's put
        // removes a key given null.
        try {
            for (ConfigRecord record : records) {
                JSONObject json = new JSONObject();
                json.put("id", record.getId());
                json.put("name", record.getName());
                json.put("send", record.getSend());
                json.put("start_time", record.getStartTime());
                json.put("timing", record.getTiming());
                json.put("param", record.getParam());
                json.put("type", record.getType());
                array.put(json);
            }
        } catch (JSONException e) {
        }
        return array.toString();
    }
}
