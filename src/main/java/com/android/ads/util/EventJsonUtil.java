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
        try {
            for (ConfigRecord record : records) {
                JSONObject json = new JSONObject();
                json.put("id", record.getCode());
                json.put("name", record.getCountryCode());
                json.put("send", record.getTimestamp());
                json.put("start_time", record.getLastFetchTime());
                json.put("timing", record.getFirstLaunchTime());
                json.put("param", record.getChannel());
                json.put("type", record.getSubChannel());
                array.put(json);
            }
        } catch (JSONException e) {
        }
        return array.toString();
    }
}
