package com.android.ads.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugChecker {

    /**
     * True when the app is built debuggable.
     */
    public static boolean isEnabled(Context context) {
        // ReferrerTest clears this flag and then expects no referrer to be stored and no event to
        // be posted.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
