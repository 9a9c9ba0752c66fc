/*
 * Checks what the app's start leaves behind and how LaunchTracker records launches, on top of the
 * shared Robolectric setup.
 */
package com.android.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ads.data.SettingsStore;
import com.lorneren.wordsearch.GamedexApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {

    @Test
    public void startRunsSdkInit() {
        // Robolectric builds the application from the manifest, so the app's own Application class
        // has already run its start.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GamedexApplication);
        // After start, the stored SDK version is expected to be 10.
        assertEquals(10, SettingsStore.getInstance(SdkInitializer.appContext).getInt("key_sdk_version", 0));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void recordLaunchKeepsFirstValuesOnceAndCounts() throws InterruptedException {
        LaunchTracker.recordLaunch();
        long first = LaunchTracker.getFirstLaunchTime();
        assertTrue(first > 0);
        assertEquals(1, LaunchTracker.getFirstInstallVersion());

        // The pause makes any later clock reading differ from first, so an overwritten
        // first-launch time would fail the equality checks below.
        Thread.sleep(5);
        LaunchTracker.recordLaunch();
        assertEquals(first, LaunchTracker.getFirstLaunchTime());
        assertEquals(1, LaunchTracker.getFirstInstallVersion());
        assertEquals(2, LaunchTracker.getLaunchCount());
        // The first-launch time is persisted, not only held in memory.
        assertEquals(first, SettingsStore.getInstance(SdkInitializer.appContext).getLong("key_firstLaunch_time", 0));
    }
}
