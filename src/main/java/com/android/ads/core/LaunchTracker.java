/*
 * Keeps install and launch facts such as first launch time, first app version, launch count and
 * server times in SettingsStore, with static in-memory copies. Getters reload a value from the
 * store when the cached copy is zero or empty, and setters persist only valid values. A daily base
 * request is posted once per day. The install referrer is read once and posted to obtain a channel
 * and sub channel. Server timestamps in any response update the stored first and last server times
 * and the clock offset. An applied channel change calls the SDK listener and
 * SdkInitializer.notifyRefresh.
 */
package com.android.ads.core;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.ads.data.ChannelInfo;
import com.android.ads.data.SettingsStore;
import com.android.request.AidSigRequest;
import com.android.request.ChannelRequest;
import com.android.ads.util.AppInfoUtil;
import com.android.ads.util.CipherUtil;
import com.android.ads.util.DateUtil;
import com.android.ads.util.DebugChecker;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * base posting
 */
public class LaunchTracker {

    /**
     * Created when the class is first loaded and bound to that thread's Looper; it runs the
     * delayed channel retries.
     */
    private static final Handler handler = new Handler();

    private static RequestQueue requestQueue;

    private static String channel = "";
    private static String subChannel = "";
    private static long firstLaunchTime = 0;
    private static long firstServerTime = 0;
    private static long lastServerTime = 0;
    private static int firstInstallVersion = 0;
    private static long launchCount = 0;
    private static long offsetSeconds = 0;
    private static String countryCode = "";

    /**
     * True while a base request is in flight, set back to false once it ends in success, failure
     * or a parse error.
     */
    private static Boolean basePosting = null;

    private static InstallReferrerClient referrerClient = null;
    private static InstallReferrerStateListener referrerListener = null;

    /**
     * Lazily builds the single Volley queue from the application context on first use.
     */
    static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            synchronized (RequestQueue.class) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(SdkInitializer.appContext.getApplicationContext());
                }
            }
        }
        return requestQueue;
    }

    /**
     * Fills in first launch time and first version only while they are still zero, then adds one
     * to the launch count, for example a stored 4 becomes 5.
     */
    public static void recordLaunch() {
        if (getFirstLaunchTime() == 0) {
            //没有被写入到数据库，则写入
            setFirstLaunchTime(System.currentTimeMillis());
        }

        if (getFirstInstallVersion() == 0) {
            //没有被写入到数据库，则写入
            setFirstInstallVersion(AppInfoUtil.getVersionCode(SdkInitializer.appContext));
        }

        setLaunchCount(getLaunchCount() + 1);
    }

    /**
     * Compares the stored posting day with today and starts a background thread only when they
     * differ; a stored value of 0 means no day has been recorded yet.
     */
    public static void postBaseDaily() {
        if (getFirstLaunchTime() == 0) {
            //没有被写入到数据库，则写入
            setFirstLaunchTime(System.currentTimeMillis());
        }

        if (getFirstInstallVersion() == 0) {
            //没有被写入到数据库，则写入
            setFirstInstallVersion(AppInfoUtil.getVersionCode(SdkInitializer.appContext));
        }

        int lastPostDate = SettingsStore.getInstance(SdkInitializer.appContext).getInt("used_day_base", 0);
        int today = DateUtil.getToday();
        //base
        if (lastPostDate != today) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postBase();
                }
            }).start();
        }
    }

    /**
     * The persisted is_base_posting_data flag keeps a second request from starting while one is
     * pending; init clears it at process start because a request from an earlier process can no
     * longer finish.
     */
    private static void postBase() {
        final SettingsStore store = SettingsStore.getInstance(SdkInitializer.appContext);
        boolean isPosting = store.getBoolean("is_base_posting_data", false);
        if (!isPosting) {
            store.put("is_base_posting_data", true);

            basePosting = true;
            //先写为false，回调成功了再写为true
            SettingsStore.getInstance(SdkInitializer.appContext).put("base_post_success", false);

            // Both callbacks run after the queue delivers the response, and every path through
            // them clears the posting flag.
            AidSigRequest aidSigRequest = new AidSigRequest(SdkInitializer.appContext, Request.Method.POST, "https://www1.sdk-service.example/sign.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);

                        long timestamp = json.getLong("timestamp");
                        // The server sends seconds, so the value is scaled to milliseconds, for
                        // example 1700000000 becomes 1700000000000.
                        if (timestamp > 0) {
                            //如果是第一次获取第一次请求成功的时间戳
                            if (getFirstServerTime() == 0) {
                                setFirstServerTime(timestamp * 1000);
                            }
                            setLastServerTime(timestamp * 1000);
                        }

                        int code = json.getInt("code");
                        // Only code 0 records today as done; any other code leaves the old date,
                        // so the next postBaseDaily tries again.
                        if (code == 0) {
                            //记录当天日期
                            SettingsStore.getInstance(SdkInitializer.appContext).put("used_day_base", DateUtil.getToday());
                            SettingsStore.getInstance(SdkInitializer.appContext).put("base_post_success", true);
                        }

                        store.put("is_base_posting_data", false);
                        basePosting = false;
                    } catch (Exception e) {
                        store.put("is_base_posting_data", false);
                        basePosting = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    store.put("is_base_posting_data", false);
                    basePosting = false;
                }
            });
            getRequestQueue().add(aidSigRequest);
        }
    }

    private static void startReferrer() {
        requestReferrer(0);
    }

    /**
     * The listener is dropped so that a new one is built which captures the new attempt number; a
     * reused listener would keep retrying with the old count.
     */
    static void retryReferrer(int attempt) {
        referrerListener = null;
        requestReferrer(attempt);
    }

    private static void requestReferrer(final int attempt) {
        // Attempts 0, 1 and 2 try to connect; at attempt 3 the client connection is ended and no
        // further retry is scheduled.
        if (attempt >= 3) {
            //连接三次失败，销毁连接
            if (referrerClient != null) {
                referrerClient.endConnection();
            }
            return;
        }

        try {
            //如果已记录，则不再尝试连接relayer
            if (!SettingsStore.getInstance(SdkInitializer.appContext).contains("key_referrer_20190225")) {
                if (referrerClient == null) {
                    referrerClient = InstallReferrerClient.newBuilder(SdkInitializer.appContext).build();
                }

                if (referrerListener == null) {
                    referrerListener = new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int code) {
                            switch (code) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    //连接成功，读取信息
                                    try {
                                        // The referrer is saved before posting, so a later launch
                                        // does not connect again even if the channel post fails;
                                        // the post runs on its own thread after a one second
                                        // pause.
                                        final String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                        SettingsStore.getInstance(SdkInitializer.appContext).put("key_referrer_20190225", referrer);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SystemClock.sleep(1000);
                                                postChannel(referrer, 0);
                                            }
                                        }).start();
                                    } catch (Exception e) {
                                    }

                                    //结束连接
                                    referrerClient.endConnection();
                                    break;

                                // Any response code other than OK schedules another attempt 15
                                // seconds later with the attempt count raised by one.
                                default:
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryReferrer(attempt + 1);
                                        }
                                    }, 15000);
                                    break;
                            }
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                            //连接断开，过些时间再进行重试
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryReferrer(attempt + 1);
                                }
                            }, 15000);
                        }
                    };
                }
                // The listener set here receives the setup result and the disconnect callback.
                referrerClient.startConnection(referrerListener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The persisted posting flag stops a new first attempt while another is pending; retries
     * (attempt > 0) bypass it because the first attempt set it.
     */
    private static void postChannel(final String referrer, final int attempt) {
        boolean isPosting = SettingsStore.getInstance(SdkInitializer.appContext).getBoolean("key_is_posting_channel", false);

        if (attempt > 0 || !isPosting) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_is_posting_channel", true);

            ChannelRequest request = new ChannelRequest(SdkInitializer.appContext, referrer, Request.Method.POST, "https://www1.sdk-service.example/signature.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                long timestamp = json.getLong("timestamp");
                                if (timestamp > 0) {
                                    //如果是第一次获取第一次请求成功的时间戳
                                    if (getFirstServerTime() == 0) {
                                        setFirstServerTime(timestamp * 1000);
                                    }
                                    setLastServerTime(timestamp * 1000);
                                }

                                int code = json.getInt("code");
                                if (code == 0) {
                                    ChannelInfo info = parseChannelInfo(json);

                                    // The channel change is applied only when the md5 of the new
                                    // channel differs from the fixed hash in the condition below,
                                    // and either the new channel or the new sub channel is
                                    // non-null and differs from the current value.
                                    String realChannel = getChannel();
                                    String realSubChannel = getSubChannel();

                                    //只有newChannel和oldChannel不相等，并且，在非默认渠道号情况下才发出变更通知
                                    if (!"b9cfa4908a3166afa335ac1c6b1b4fa7".equalsIgnoreCase(CipherUtil.md5(info.getChannel())) && (
                                            (info.getChannel() != null && !info.getChannel().equals(realChannel))
                                                    || (info.getSubChannel() != null && !info.getSubChannel().equals(realSubChannel)))) {
                                        // These setters ignore empty or "empty" values, so a blank
                                        // value from the server keeps the current one.
                                        setChannel(info.getChannel());
                                        setSubChannel(info.getSubChannel());

                                        if (SdkInitializer.listener != null) {
                                            SdkInitializer.listener.onFinished();
                                        }

                                        //变更了渠道号之后，需要重新拉取回优先级列表，包括mopub的ad unit列表
                                        SdkInitializer.notifyRefresh();
                                    }

                                    //结束连接中状态
                                    SettingsStore.getInstance(SdkInitializer.appContext).put("key_is_posting_channel", false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors at attempts 0, 1 and 2 each schedule another post 5 seconds later, so
                    // up to four requests are made; after the fourth failure the posting flag is
                    // cleared.
                    if (attempt < 3) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                postChannel(referrer, attempt + 1);
                            }
                        }, 5000);
                    } else {
                        //结束连接中状态
                        SettingsStore.getInstance(SdkInitializer.appContext).put("key_is_posting_channel", false);
                    }
                }
            });
            getRequestQueue().add(request);
        }
    }

    /**
     * The msg field is decrypted with CipherUtil into JSON holding ch and sub_ch; a missing field
     * throws JSONException, which the response handler catches.
     */
    private static ChannelInfo parseChannelInfo(JSONObject json) throws JSONException {
        String msg = json.getString("msg");

        msg = CipherUtil.decrypt(msg);

        JSONObject jsonObject = new JSONObject(msg);

        String channel = jsonObject.getString("ch");
        String subChannel = jsonObject.getString("sub_ch");

        ChannelInfo info = new ChannelInfo();
        info.setChannel(channel);
        info.setSubChannel(subChannel);

        return info;
    }

    /**
     * Builds the request queue before any request, resets the base-posting flag and starts the
     * referrer lookup only when DebugChecker allows it.
     */
    protected static void init() {
        //init RequestQueue
        getRequestQueue();

        //进程刚启动，上个进程中未完成的base请求已不存在
        SettingsStore.getInstance(SdkInitializer.appContext).put("is_base_posting_data", false);

        //request referrer
        if (DebugChecker.isEnabled(SdkInitializer.appContext)) {
            LaunchTracker.startReferrer();
        }
    }

    /**
     * Sent as client_id and as the new form field in the priority request.
     */
    public static int getSdkVersion() {
        return 141;
    }

    /**
     * Empty values and "empty" in any letter case are rejected, leaving both the stored and cached
     * channel unchanged.
     */
    protected static void setChannel(String channel) {
        if (!TextUtils.isEmpty(channel) && !"empty".equalsIgnoreCase(channel)) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_channel", channel);
            LaunchTracker.channel = channel;
        }
    }

    /**
     * Re-reads the store whenever the cached value is empty or exactly "empty", falling back to
     * "gp_new" when nothing is stored.
     */
    public static String getChannel() {
        if (TextUtils.isEmpty(channel) || "empty".equals(channel)) {
            channel = SettingsStore.getInstance(SdkInitializer.appContext).getString("key_channel", "gp_new");
        }
        return channel;
    }

    protected static void setSubChannel(String subChannel) {
        if (!TextUtils.isEmpty(subChannel) && !"empty".equalsIgnoreCase(subChannel)) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_sub_channel", subChannel);
            LaunchTracker.subChannel = subChannel;
        }
    }

    /**
     * Re-reads only when the cached value is empty; the default "empty" is then cached and
     * returned.
     */
    public static String getSubChannel() {
        if (TextUtils.isEmpty(subChannel)) {
            subChannel = SettingsStore.getInstance(SdkInitializer.appContext).getString("key_sub_channel", "empty");
        }
        return subChannel;
    }

    /**
     * Zero or negative times are ignored, so zero can go on meaning "not yet recorded" for the
     * getter.
     */
    protected static void setFirstLaunchTime(long firstLaunchTime) {
        if (firstLaunchTime > 0) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_firstLaunch_time", firstLaunchTime);
            LaunchTracker.firstLaunchTime = firstLaunchTime;
        }
    }

    public static long getFirstLaunchTime() {
        if (firstLaunchTime == 0) {
            firstLaunchTime = SettingsStore.getInstance(SdkInitializer.appContext).getLong("key_firstLaunch_time", 0L);
        }
        return firstLaunchTime;
    }

    /**
     * Called only while the stored first server time is still zero, so the first successful
     * response sets it.
     */
    protected static void setFirstServerTime(long firstServerTime) {
        if (firstServerTime > 0) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_first_server_time", firstServerTime);
            LaunchTracker.firstServerTime = firstServerTime;
        }
    }

    public static long getFirstServerTime() {
        if (firstServerTime == 0) {
            firstServerTime = SettingsStore.getInstance(SdkInitializer.appContext).getLong("key_first_server_time", 0L);
        }
        return firstServerTime;
    }

    /**
     * Only a later time is accepted; each accepted value also recomputes the device-minus-server
     * offset in seconds.
     */
    protected static void setLastServerTime(long lastServerTime) {
        if (lastServerTime > getLastServerTime()) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_last_server_time", lastServerTime);
            LaunchTracker.lastServerTime = lastServerTime;

            // For example, a device time of 1000500000 ms against a server time of 1000000000 ms
            // gives (500000) / 1000 = 500 seconds, positive when the device clock is ahead.
            long seconds = (System.currentTimeMillis() - LaunchTracker.lastServerTime) / 1000;
            saveOffset(seconds);
        }
    }

    public static long getLastServerTime() {
        if (lastServerTime == 0) {
            lastServerTime = SettingsStore.getInstance(SdkInitializer.appContext).getLong("key_last_server_time", 0L);
        }
        return lastServerTime;
    }

    /**
     * Only positive version codes are stored, so zero remains the "not yet recorded" marker
     * checked by recordLaunch and postBaseDaily.
     */
    protected static void setFirstInstallVersion(int firstInstallVersion) {
        if (firstInstallVersion > 0) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_first_install_version", firstInstallVersion);
            LaunchTracker.firstInstallVersion = firstInstallVersion;
        }
    }

    public static int getFirstInstallVersion() {
        if (firstInstallVersion == 0) {
            firstInstallVersion = SettingsStore.getInstance(SdkInitializer.appContext).getInt("key_first_install_version", 0);
        }
        return firstInstallVersion;
    }

    /**
     * A zero or negative count is ignored rather than stored.
     */
    protected static void setLaunchCount(long launchCount) {
        if (launchCount > 0) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_launch_number", launchCount);
            LaunchTracker.launchCount = launchCount;
        }
    }

    public static long getLaunchCount() {
        if (launchCount == 0) {
            launchCount = SettingsStore.getInstance(SdkInitializer.appContext).getLong("key_launch_number", 0L);
        }
        return launchCount;
    }

    /**
     * Empty codes are ignored; the code is kept in the store and the static field.
     */
    protected static void setCountryCode(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            SettingsStore.getInstance(SdkInitializer.appContext).put("key_country_code", countryCode);
            LaunchTracker.countryCode = countryCode;
        }
    }

    /**
     * Stores the offset under key_offset and caches it in offsetSeconds.
     */
    private static void saveOffset(long offset) {
        SettingsStore.getInstance(SdkInitializer.appContext).put("key_offset", offset);
        LaunchTracker.offsetSeconds = offset;
    }
}
