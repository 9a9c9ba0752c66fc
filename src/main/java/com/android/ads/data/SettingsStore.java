/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. The first Context
 * passed to getInstance opens the file; later calls ignore their argument and return the same
 * instance. Values are written one key per commit.
 */
package com.android.ads.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value settings, kept in SharedPreferences.
 */
public class SettingsStore {
    private static SettingsStore instance;

    private SharedPreferences preferences;

    private SettingsStore(Context context) {
        // Taking the application context keeps the singleton from holding on to an Activity.
        preferences = context.getApplicationContext().getSharedPreferences("ads_sdk_settings", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Stores a Boolean, Integer, Long or String under its own type.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Any other type, including null, is stored as its String.valueOf text. A Double 0.25
        // becomes "0.25" and must then be read with getString.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // commit writes synchronously, so the value is on disk when put returns.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    /**
     * Reading a key with a type other than the one it was stored under throws ClassCastException;
     * for example, an Integer put read through getLong.
     */
    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
