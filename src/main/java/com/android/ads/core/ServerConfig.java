/*
 * Holds the SDK's server-side settings as one JSON object, read through typed getters that fall
 * back to the caller's default. Creating the single instance first restores the last good config
 * text from SettingsStore and then starts a fetch. A fetch posts the identity request and decrypts
 * the data field of a code-0 reply. Only when that text parses are both the text and the fetch
 * time stored. Every completed fetch, good or not, ends in a call to the SDK listener's onResult.
 */
package com.android.ads.core;

import android.text.TextUtils;

import com.android.ads.data.SettingsStore;
import com.android.ads.util.CipherUtil;
import com.android.request.AidSigRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * server config: the cached config is loaded on creation, fetched on creation and at most every
 * 4 hours unless manual
 */
public class ServerConfig {
    private static ServerConfig instance = null;

    /**
     * configString is set only after config has parsed. It stays empty until a parse succeeds, and
     * fetchConfig reads an empty value as having no config.
     */
    private volatile String configString = "";
    private volatile JSONObject config = new JSONObject();

    private ServerConfig() {
        String cacheData = SettingsStore.getInstance(SdkInitializer.appContext).getString("Server_Config", "");
        if (!TextUtils.isEmpty(cacheData)) {
            parseConfig(cacheData);
        }
        fetchConfig(false);
    }

    public static ServerConfig getInstance() {
        if (instance == null) {
            synchronized (ServerConfig.class) {
                if (instance == null) {
                    instance = new ServerConfig();
                }
            }
        }
        return instance;
    }

    protected void fetchConfig(boolean isManual) {
        final SettingsStore store = SettingsStore.getInstance(SdkInitializer.appContext);
        long lastFetchTime = store.getLong("Server_Config_Time", 0L);
        // A non-manual fetch is skipped only when a stored fetch time exists, it is under 4 hours
        // (14,400,000 ms) old, and a config is held. For example, a last fetch 3 h ago with a
        // config means return; 5 h ago means fetch.
        if (!isManual && (System.currentTimeMillis() - lastFetchTime) < 60 * 60 * 4 * 1000
                && lastFetchTime > 0 && !TextUtils.isEmpty(configString)) {
            return;
        }

        AidSigRequest request = new AidSigRequest(SdkInitializer.appContext, Request.Method.POST, "https://www3.sdk-service.example/config.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        boolean success = false;
                        try {
                            JSONObject json = new JSONObject(response);
                            // The reply's timestamp is in seconds. It is passed on in milliseconds
                            // whenever it is positive, even if the code is not 0.
                            long timestamp = json.optLong("timestamp", 0);
                            if (timestamp > 0) {
                                LaunchTracker.setLastServerTime(timestamp * 1000L);
                            }
                            if (json.optInt("code", -1) == 0) {
                                // A decrypt or parse failure either throws into the catch below or
                                // leaves success false, so the previous config and cache stay.
                                String data = CipherUtil.decrypt(json.optString("data", ""));
                                success = parseConfig(data);
                                if (success) {
                                    // Text and time are cached only for a config that parsed, so
                                    // the 4-hour throttle counts from the last good fetch.
                                    store.put("Server_Config", data);
                                    store.put("Server_Config_Time", System.currentTimeMillis());
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Reached for every reply, including ones whose JSON or decryption failed;
                        // network errors report through the error listener instead.
                        report(success);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                report(false);
            }
        });
        // Queued on LaunchTracker's shared queue; the listeners run later, after this method has
        // returned.
        LaunchTracker.getRequestQueue().add(request);
    }

    private void report(boolean success) {
        if (SdkInitializer.listener != null) {
            SdkInitializer.listener.onResult(success);
        }
    }

    private boolean parseConfig(String data) {
        try {
            // On bad text the JSONObject constructor throws before either field changes, so the
            // old config stays in use.
            config = new JSONObject(data);
            configString = data;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getConfigString() {
        return configString;
    }

    /**
     * A missing key gives the default. The opt methods also convert values where org.json can; for
     * example, an int 30 read through getString gives "30".
     */
    public String getString(String key, String def) {
        return config.optString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return config.optBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return config.optInt(key, def);
    }

    public long getLong(String key, long def) {
        return config.optLong(key, def);
    }

    public double getDouble(String key, double def) {
        return config.optDouble(key, def);
    }
}
