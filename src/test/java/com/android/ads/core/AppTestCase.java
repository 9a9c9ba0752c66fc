package com.android.ads.core;

import com.android.ads.data.PrefsUtil;
import com.android.ads.data.SettingsStore;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric creates the app from the manifest before each test but keeps one class loader, so
 * the SDK's static singletons are cleared after each test for the next start to begin anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void clearSdkStatics() throws Exception {
        Class<?>[] classes = {SdkInitializer.class, LaunchTracker.class, PriorityManager.class, ServerConfig.class,
                EventHub.class, EventBuffer.class, EventStore.class, CrashHandler.class, SettingsStore.class, PrefsUtil.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof RequestQueue) {
                        ((RequestQueue) f.get(null)).stop();
                    }
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
    }
}
