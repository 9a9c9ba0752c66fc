package com.mopub.test.manager;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the SDK maker's test tool, which is not served here: it logs what it is given.
 */
public class TestManager {
    private static TestManager instance;

    public static synchronized TestManager getInstance(Context context) {
        if (instance == null) {
            instance = new TestManager();
        }
        return instance;
    }

    public void init() {
        Log.d("TestManager", "init");
    }

    public void updateData(int sdkVersion, String channel, String subChannel, String extra, String server) {
        Log.d("TestManager", "updateData " + sdkVersion + " " + channel + " " + subChannel + " " + server);
    }
}
