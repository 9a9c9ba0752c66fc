/*
 * Tests how the SDK treats the install referrer given through PlayStore.install. The referrer
 * becomes the stored channel and sub-channel and sets off one more list fetch and one more config
 * fetch. A referrer that appears after the client has waited 45 s is not stored. With the
 * debuggable flag cleared, no referrer is stored and no event is posted.
 */
package com.android.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.ads.data.EventDbHelper;
import com.android.ads.data.SettingsStore;
import com.lorneren.wordsearch.AndroidProx;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.PlayStore;

public class ReferrerTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installReferrerBecomesTheChannelAndRefreshes() throws Exception {
        final AtomicInteger finished = new AtomicInteger();
        // Counts onFinished calls; exactly one is expected across the referrer handling.
        SdkInitializer.listener = new SdkInitializer.SdkCallback() {
            @Override
            public void onResult(boolean success) {
            }

            @Override
            public void onFinished() {
                finished.incrementAndGet();
            }
        };
        // Waits until start-up's config and the menu list have arrived, so the fetch counts below
        // are taken after those first fetches.
        idleUntil(() -> !AndroidProx.getParamString().isEmpty() && AndroidProx.getPList("menu", true) != null);
        final int lists = server.calls("www3", "/signature.php").size();
        final int configs = server.calls("www3", "/config.php").size();
        // The referrer's utm_source and utm_campaign values are expected back as channel and
        // sub-channel below.
        PlayStore.install(app, "utm_source=fb_ads&utm_campaign=summer", 1700000000L, 1700000100L);
        // Advances the main looper's clock by 15 s, so work posted with a delay of up to that long
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        idleUntil(() -> "fb_ads".equals(AndroidProx.getCh()));

        assertEquals("summer", AndroidProx.getSubCh());
        assertEquals("fb_ads", SettingsStore.getInstance(app).getString("key_channel", ""));
        // The channel request's payload carries the referrer text unchanged.
        assertEquals("utm_source=fb_ads&utm_campaign=summer",
                new JSONObject(server.calls("www1", "/signature.php").get(0).payload).get("referrer"));
        assertEquals(1, finished.get());
        // The new channel leads to exactly one more priority-list fetch and one more config fetch.
        idleUntil(() -> server.calls("www3", "/signature.php").size() == lists + 1
                && server.calls("www3", "/config.php").size() == configs + 1);
    }

    @Test
    public void withoutPlayStoreTheClientGivesUpAfterThreeTries() throws Exception {
        // The client gets 45 s with no install present; then an install appears and 60 more
        // seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        PlayStore.install(app, "utm_source=late", 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The referrer key stays absent, so the late install was never read.
        assertFalse(SettingsStore.getInstance(app).contains("key_referrer_20190225"));
    }

    @Test
    public void withDebugFlagClearedNoReferrerIsAskedAndNoEventSent() throws Exception {
        // With the flag cleared, the checks below expect neither a stored referrer nor a stamp
        // post, even though an install and a waiting event both exist.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        PlayStore.install(app, "utm_source=fb_ads", 0, 0);
        SQLiteDatabase db = new EventDbHelper(app).getWritableDatabase();
        ServerJobsTest.addEvent(db, "level_done");

        // The start steps are repeated by hand so that they run after the flag change.
        LaunchTracker.init();
        EventBuffer.getInstance(app).loadStoredEvents(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Gives work on other threads time to reach the server before the counts are read.
        Thread.sleep(200);
        assertFalse(SettingsStore.getInstance(app).contains("key_referrer_20190225"));
        assertEquals(0, server.calls("www2", "/stamp.php").size());
    }
}
