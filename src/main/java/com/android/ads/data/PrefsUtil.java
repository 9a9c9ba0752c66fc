/*
 * Gives static access to the SettingsStore singleton, so callers need no Context after init. init
 * must run first; until then store is null and every other method throws NullPointerException.
 */
package com.android.ads.data;

import android.content.Context;

/**
 * Static front over SettingsStore for the priority list's cache.
 */
public class PrefsUtil {
    private static SettingsStore store;

    public static void init(Context context) {
        store = SettingsStore.getInstance(context);
    }

    public static String getString(String key, String def) {
        return store.getString(key, def);
    }

    public static long getLong(String key, long def) {
        return store.getLong(key, def);
    }

    public static void put(String key, Object value) {
        store.put(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        store.put(key, value);
    }
}
