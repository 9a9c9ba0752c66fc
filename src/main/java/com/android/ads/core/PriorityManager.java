/*
 * Maintains per-placement ordered name lists fetched from a server and cached in PrefsUtil
 * together with the time of the last fetch. The constructor fills the in-memory map from the
 * cache, so lists are available before any network call. fetchPriority skips an automatic fetch
 * when the cache is less than four hours old, runs at most one fetch at a time and, when a manual
 * fetch arrives during another, schedules one manual fetch 5 seconds after the running one ends.
 * Each successful parse builds a new map and swaps it in whole. getPriorityList triggers that
 * check on every call and then reads whichever map is current.
 */
package com.android.ads.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.ads.data.PrefsUtil;
import com.android.ads.util.CipherUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * priority list manager
 */
public class PriorityManager {
    private static PriorityManager instance = null;
    /**
     * Created when the class is first loaded and bound to that thread's Looper; it runs the
     * delayed follow-up fetch.
     */
    private static final Handler mainHandler = new Handler();

    private int versionCode;
    private String androidId = "";
    private String packageName = "";
    /**
     * Guards against overlapping fetches: set by compareAndSet before the worker thread starts and
     * cleared in its finally block.
     */
    private AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Set when a manual fetch is refused because another is running; consumed by retryIfPending.
     */
    private AtomicBoolean refreshPending = new AtomicBoolean(false);
    private long lastFetchTime;
    /**
     * Volatile so readers on other threads see a newly swapped map; the map itself is never
     * changed after it is published.
     */
    private volatile Map<String, List<String>> priorityData;
    /**
     * Taken from SdkInitializer.appContext when the singleton is built, so it stays null if the
     * SDK was not initialized first, and fetchPriority then does nothing.
     */
    private Context context = SdkInitializer.appContext;

    /**
     * Package lookups and PrefsUtil.init run inside one try block; package name, Android ID and
     * the cached list are read after it.
     */
    private PriorityManager() {
        try {
            context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            PrefsUtil.init(context);
        } catch (Exception e) {
        }
        packageName = context.getPackageName();
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        priorityData = new ConcurrentHashMap<>();
        String cacheData = PrefsUtil.getString("Priority_Data", "");
        if (!TextUtils.isEmpty(cacheData)) {
            parsePriorityJson(cacheData);
        }
    }

    public static PriorityManager getInstance() {
        if (instance == null) {
            synchronized (PriorityManager.class) {
                if (instance == null) {
                    instance = new PriorityManager();
                }
            }
        }
        return instance;
    }

    protected void refresh() {
        fetchPriority(false);
    }

    protected void fetchPriority(final boolean isManual) {
        if (context == null) {
            return;
        }

        long now = new Date().getTime();

        try {
            lastFetchTime = PrefsUtil.getLong("Priority_Data_Time", 0L);

            // Four hours is 14400000 ms: a fetch made 3 hours ago with cached data returns here,
            // while one made 5 hours ago, a zero fetch time or an empty cache goes on to the
            // network.
            if (!isManual && (now - lastFetchTime) < 60 * 60 * 4 * 1000
                    && lastFetchTime > 0 && !TextUtils.isEmpty(PrefsUtil.getString("Priority_Data", ""))) {
                return;
            }
        } catch (Exception e) {
        }

        // Only the caller that flips the flag from false to true starts a thread; a refused manual
        // caller leaves a marker so its request is not lost.
        if (!fetching.compareAndSet(false, true)) {
            if (isManual) {
                refreshPending.set(true);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                String serverUrl = "https://www3.sdk-service.example/signature.php";

                try {
                    URL url = new URL(serverUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setUseCaches(false);
                    conn.setReadTimeout(5000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    conn.connect();

                    JSONObject json = new JSONObject();
                    json.put("action", "native_ads_priority");
                    json.put("android_id", androidId);
                    json.put("pkg_name", packageName);
                    json.put("client_id", LaunchTracker.getSdkVersion());
                    json.put("api_level", Build.VERSION.SDK_INT);
                    json.put("ver", versionCode);
                    json.put("first_time", LaunchTracker.getFirstServerTime());
                    json.put("first_launch", LaunchTracker.getFirstLaunchTime());
                    json.put("ch", LaunchTracker.getChannel());
                    json.put("sub_ch", LaunchTracker.getSubChannel());

                    // The request JSON is encrypted with CipherUtil, URL-encoded as the data form
                    // field and sent with the SDK version in the new field.
                    String param = "data=" + URLEncoder.encode(CipherUtil.encrypt(json.toString()), "UTF-8")
                            + "&new=" + LaunchTracker.getSdkVersion();

                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(param.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    // Any status other than 200 skips parsing, but the finally block still ends
                    // the fetch.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        byte[] buffer = new byte[1024];

                        // 读取数据
                        int len = in.read(buffer, 0, buffer.length);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Reads 1 KB chunks until read returns -1 and then decodes the whole body
                        // as UTF-8.
                        while (len != -1) {
                            out.write(buffer, 0, len);
                            len = in.read(buffer, 0, buffer.length);
                        }
                        String res = new String(out.toByteArray(), "UTF-8");

                        out.close();

                        json = new JSONObject(res);
                        if (json != null) {
                            // 记录 timestamp
                            long timestamp = json.optLong("timestamp", 0);
                            if (timestamp > 0) {
                                // The server sends seconds, so the value is scaled to milliseconds
                                // before it updates the last server time.
                                LaunchTracker.setLastServerTime(timestamp * 1000L);
                            }
                            // 解析
                            int code = json.optInt("code", -1);
                            if (code == 0) {
                                String data = json.optString("data", "");
                                try {
                                    // If decryption throws, the string is kept as received and
                                    // passed on.
                                    data = CipherUtil.decrypt(data);
                                } catch (Exception e) {
                                }

                                if (context != null) {
                                    String cacheData = PrefsUtil.getString("Priority_Data", "");
                                    // The map is rebuilt and the cache rewritten only when the
                                    // text differs from what is stored; the fetch time is updated
                                    // either way.
                                    if (!cacheData.equals(data)) {
                                        parsePriorityJson(data);
                                        PrefsUtil.put("Priority_Data", data);
                                    }
                                    //無論更新數據與否，都更新拉取時間防止無效重複拉取数据
                                    PrefsUtil.put("Priority_Data_Time", new Date().getTime());
                                    PrefsUtil.putBoolean("has_adjust_special_placement", true);

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }

                    // The flag is cleared before retryIfPending so that the follow-up fetch can
                    // pass compareAndSet.
                    fetching.set(false);
                    retryIfPending();
                }
            }
        }).start();
    }

    /**
     * Clears the marker and posts a single manual fetch 5 seconds later, however many manual
     * requests were refused in between.
     */
    private void retryIfPending() {
        if (refreshPending.get()) {
            refreshPending.set(false);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchPriority(true);
                }
            }, 5000);
        }
    }

    /**
     * Builds a new map and publishes it only after the whole document parses; on any exception the
     * previous map stays. Empty names are dropped, so {"A":["x","","y"]} gives A -> [x, y].
     */
    private void parsePriorityJson(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);

                Iterator<String> keys = json.keys();

                Map<String, List<String>> parsed = new ConcurrentHashMap<>();

                while (keys.hasNext()) {
                    String placement = keys.next();
                    JSONArray array = json.getJSONArray(placement);
                    List<String> list = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        String name = array.getString(i);

                        if (!TextUtils.isEmpty(name)) {
                            list.add(name);
                        }
                    }
                    parsed.put(placement, list);
                }
                priorityData = parsed;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the placement is missing and either useDefault is false or no "DEFAULT"
     * entry exists.
     */
    public List<String> getPriorityList(String placement, boolean useDefault) {
        refresh();
        List<String> priority = priorityData.get(placement);
        if (priority == null && useDefault) {
            priority = priorityData.get("DEFAULT");
        }
        return priority;
    }
}
