/*
 * Tests the SDK's server jobs against the recording server set up in AppTestCase. Priority lists
 * are fetched, cached and throttled. Config values come back typed, with one onResult per
 * completed fetch. The daily base post records the day only on success and copes with a posting
 * flag left set. Stored events are marked sent only once the stamp post succeeds.
 */
package com.android.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.ads.data.EventDbHelper;
import com.android.ads.data.PrefsUtil;
import com.android.ads.data.SettingsStore;
import com.android.ads.util.DateUtil;
import com.lorneren.wordsearch.AndroidProx;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerJobsTest extends AppTestCase {

    @Test
    public void priorityListsAreFetchedCachedAndThrottled() throws Exception {
        // Waits for the start-up fetch; its call count becomes the baseline for the throttle
        // check.
        idleUntil(() -> AndroidProx.getPList("level_end", false) != null);
        final int fetched = server.calls("www3", "/signature.php").size();
        assertEquals(Arrays.asList("facebook"), AndroidProx.getPList("level_end", false));
        // With false, a screen missing from the lists gives null. With true, it falls back to the
        // DEFAULT list, as the next line shows.
        assertNull(AndroidProx.getPList("menu", false));
        assertEquals(Arrays.asList("admob", "facebook"), AndroidProx.getPList("menu", true));
        // The reply text is cached unchanged under Priority_Data.
        assertEquals(server.priorityJson, PrefsUtil.getString("Priority_Data", ""));
        // The list request names its action in the payload.
        assertEquals("native_ads_priority", new JSONObject(server.calls("www3", "/signature.php").get(0).payload).get("action"));

        // No new fetch happens within 200 ms without a request; fetchPriority(true) then forces
        // exactly one more.
        Thread.sleep(200);
        assertEquals(fetched, server.calls("www3", "/signature.php").size());
        PriorityManager.getInstance().fetchPriority(true);
        idleUntil(() -> server.calls("www3", "/signature.php").size() == fetched + 1);
    }

    @Test
    public void serverConfigGivesTypedValuesAndReportsEachFetch() throws Exception {
        // Waits for the start-up config fetch before reading values.
        idleUntil(() -> !AndroidProx.getParamString().isEmpty());
        assertEquals(server.configJson, AndroidProx.getParamString());
        int fetched = server.calls("www3", "/config.php").size();
        assertEquals(30, AndroidProx.getInt("ad_gap", 0));
        assertTrue(AndroidProx.getBoolean("show_rate", false));
        // ratio 0.25 is read back exactly, with a delta of 0. since needs getLong because
        // 1700000000000 is above the int range.
        assertEquals(0.25, AndroidProx.getDouble("ratio", 0), 0);
        assertEquals(1700000000000L, AndroidProx.getLong("since", 0));
        assertEquals("Words", AndroidProx.getString("title", ""));
        // Absent keys return the caller's default for both strings and ints.
        assertEquals("none", AndroidProx.getString("missing", "none"));
        assertEquals(7, AndroidProx.getInt("missing", 7));

        final List<Boolean> results = new CopyOnWriteArrayList<>();
        SdkInitializer.listener = new SdkInitializer.SdkCallback() {
            @Override
            public void onResult(boolean success) {
                results.add(success);
            }

            @Override
            public void onFinished() {
            }
        };
        // The manual fetch against a failing server reports false through the error listener.
        server.failing = true;
        ServerConfig.getInstance().fetchConfig(true);
        idleUntil(() -> results.size() == 1);
        server.failing = false;
        // This call returns without posting, because start-up stored a fetch time under 4 h ago
        // and a config is held. Only the manual fetch after it posts, so there are two results and
        // two new calls in all.
        ServerConfig.getInstance().fetchConfig(false);
        ServerConfig.getInstance().fetchConfig(true);
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList(false, true), results);
        assertEquals(fetched + 2, server.calls("www3", "/config.php").size());
    }

    @Test
    public void basePostRecordsTheDayOnceAndNothingOnErrorOrAfterAKill() throws Exception {
        final SettingsStore store = SettingsStore.getInstance(SdkInitializer.appContext);
        store.put("is_base_posting_data", Boolean.TRUE); // left by a process killed mid-post
        LaunchTracker.init(); // as the next start does
        // With the server failing, the post must still clear the posting flag and record neither
        // the day nor a server time.
        server.failing = true;
        LaunchTracker.postBaseDaily();
        idleUntil(() -> server.calls("www1", "/sign.php").size() == 1 && !store.getBoolean("is_base_posting_data", true));
        assertEquals(0, store.getInt("used_day_base", 0));
        assertFalse(store.getBoolean("base_post_success", true));
        assertEquals(0, LaunchTracker.getFirstServerTime());

        // A good post stores today's yyyyMMdd under used_day_base and sets base_post_success and
        // the first server time. The last server time must be no earlier than the first.
        server.failing = false;
        LaunchTracker.postBaseDaily();
        idleUntil(() -> store.getBoolean("base_post_success", false));
        assertEquals(DateUtil.getToday(), store.getInt("used_day_base", 0));
        assertTrue(LaunchTracker.getFirstServerTime() > 0);
        assertTrue(LaunchTracker.getLastServerTime() >= LaunchTracker.getFirstServerTime());
        // The second post's payload carries the app's package name from the identity JSON.
        assertEquals("com.example.puzzle", new JSONObject(server.calls("www1", "/sign.php").get(1).payload).get("pkg_name"));

        // A third call on the same day posts nothing, so the count stays at 2.
        LaunchTracker.postBaseDaily();
        Thread.sleep(200);
        assertEquals(2, server.calls("www1", "/sign.php").size());
    }

    @Test
    public void storedEventsAreMarkedSentOnlyAfterTheServerTakesThem() throws Exception {
        final SQLiteDatabase db = new EventDbHelper(SdkInitializer.appContext).getWritableDatabase();
        // Two waiting rows, both type '0' through addEvent.
        addEvent(db, "level_done");
        addEvent(db, "hint_used");
        EventBuffer buffer = EventBuffer.getInstance(SdkInitializer.appContext);

        server.failing = true;
        buffer.loadStoredEvents(SdkInitializer.appContext);
        // One stamp post carries both rows.
        idleUntil(() -> server.calls("www2", "/stamp.php").size() == 1);
        // The sleep and the extra idle let the failure callback finish before the table is
        // checked.
        Thread.sleep(200);
        idleUntil(() -> true);
        // After a failed post, both rows stay at '2' rather than moving back to '0' or on to '1'.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "event_data", "type=?", new String[]{"2"}));

        server.failing = false;
        // The reload sends the two rows left at '2' again; once the server answers code 0, both
        // become '1'.
        buffer.loadStoredEvents(SdkInitializer.appContext);
        idleUntil(() -> DatabaseUtils.queryNumEntries(db, "event_data", "type=?", new String[]{"1"}) == 2);
        JSONArray sent = new JSONArray(server.calls("www2", "/stamp.php").get(1).payload);
        assertEquals(2, sent.length());
        // The first sent object is the first inserted row.
        assertEquals("level_done", sent.getJSONObject(0).getString("name"));
    }

    /**
     * Inserts a waiting row directly without send, start_time or timing, so those columns are NULL
     * in the table.
     */
    static void addEvent(SQLiteDatabase db, String name) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("param", "{\"level\":3}");
        row.put("type", "0");
        db.insert("event_data", null, row);
    }
}
