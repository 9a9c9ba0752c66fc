package com.android.ads.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.ads.data.PrefsUtil;
import com.android.ads.data.SettingsStore;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.SdkServer;

/**
 * Robolectric creates the app from the manifest before each test, and the app's start talks to
 * the SDK server stand-in, whose data is set here. Robolectric keeps one class loader, so the
 * SDK's static singletons are cleared after each test for the next start to begin anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static SdkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is created once per JVM and kept across test classes, while useAsProxy runs
        // for each class.
        if (server == null) {
            server = new SdkServer();
            // DEFAULT is the list for unlisted placements; level_end has its own list. The tests
            // assert these exact lists.
            server.priorityJson = "{\"DEFAULT\":[\"admob\",\"facebook\"],\"level_end\":[\"facebook\"]}";
            // Each getter type is covered: int 30, a boolean, double 0.25, a long beyond int
            // range, and a string.
            server.configJson = "{\"ad_gap\":30,\"show_rate\":true,\"ratio\":0.25,\"since\":1700000000000,\"title\":\"Words\"}";
        }
        server.useAsProxy();
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit. The condition is checked before each idle, so
        // one that already holds returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final check lets a condition first met in the last round pass.
        assertTrue("timed out", condition.getAsBoolean());
    }

    @After
    public void clearSdkStatics() throws Exception {
        // Every SDK class that keeps static state must be listed here, or that state carries into
        // the next test.
        Class<?>[] classes = {SdkInitializer.class, LaunchTracker.class, PriorityManager.class, ServerConfig.class,
                EventHub.class, EventBuffer.class, EventStore.class, CrashHandler.class, SettingsStore.class, PrefsUtil.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                // Static final fields cannot be reset and are left as they are.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    Object value = f.get(null);
                    // Queues are cancelled and stopped before the field is cleared, so a late
                    // reply cannot land in the next test.
                    if (value instanceof RequestQueue) {
                        ((RequestQueue) value).cancelAll(request -> true);
                        ((RequestQueue) value).stop();
                    }
                    // This waits for an in-flight priority fetch, whose reply could otherwise
                    // write into the next test's cache. The wait has no time limit.
                    if (value instanceof PriorityManager) {
                        Field fetching = PriorityManager.class.getDeclaredField("fetching");
                        fetching.setAccessible(true);
                        while (((AtomicBoolean) fetching.get(value)).get()) {
                            Thread.sleep(10);
                        }
                    }
                    // A primitive gets its zero value (0, false, '\0') from a one-element array;
                    // an object field becomes null.
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
        // The failure mode and the call log start fresh for the next test.
        server.failing = false;
        server.calls.clear();
    }
}
