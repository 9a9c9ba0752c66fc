/*
 * Entry point of the SDK: it stores the application and its context in static fields that the
 * other classes read, checks the package name and then starts each component in turn. Startup runs
 * the crash handler, the mobile ads library when an application id is present, LaunchTracker, the
 * priority list, a debug-only test manager, ServerConfig and EventHub. notifyRefresh repeats the
 * network fetches with force flags after LaunchTracker applies a channel change.
 */
package com.android.ads.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.ads.data.SettingsStore;
import com.android.ads.util.AppInfoUtil;
import com.android.ads.util.DebugChecker;
import com.google.android.gms.ads.MobileAds;
import com.mopub.test.manager.TestManager;

/**
 * sdk 初始化类
 */
public class SdkInitializer {
    protected static Application application;
    protected static Context appContext;
    protected static SdkCallback listener = null;

    private static int initCounter = 0;

    /**
     * 初始化 sdk
     */
    public static void init2(Application context, SdkCallback listener) {
        // These fields must be set first, because LaunchTracker and PriorityManager read
        // appContext when they initialize.
        application = context;
        appContext = context.getApplicationContext();

        SdkInitializer.listener = listener;

        SettingsStore.getInstance(appContext);

        // A package other than the expected one throws IllegalArgumentException, so nothing after
        // this check runs.
        if (!appContext.getPackageName().equalsIgnoreCase("com.example.puzzle")) {
            throw new IllegalArgumentException(
                    "Package name mismatch, did you use the wrong SDK? [com.example.puzzle => "
                            + appContext.getPackageName() + "]");
        }

        // Stores the value 10 under key_sdk_version.
        saveSdkVersion();
        initThirdParty();
    }

    private static void saveSdkVersion() {
        SettingsStore.getInstance(appContext).put("key_sdk_version", 10);
    }

    private static void initThirdParty() {
        //init crash handler
        CrashHandler.getInstance();

        try {
            String applicationId = AppInfoUtil.getMetaData(appContext, "com.google.android.gms.ads.APPLICATION_ID");
            if (!TextUtils.isEmpty(applicationId)) {
                // Class.forName throws ClassNotFoundException when the ads library is absent; that
                // is caught and initialization continues.
                Class.forName("com.google.android.gms.ads.MobileAds");
                MobileAds.initialize(appContext, applicationId);
            }
        } catch (ClassNotFoundException e) {
        }

        // Sets up the shared request queue and clears the stale base-posting flag before the
        // priority fetch below sends its request.
        LaunchTracker.init();

        //优先级列表
        PriorityManager.getInstance().refresh();

        // The test manager is set up only when DebugChecker allows it, and any exception from it
        // is swallowed.
        if (DebugChecker.isEnabled(appContext)) {
            try {
                Class.forName("com.mopub.test.manager.TestManager");
                TestManager.getInstance(appContext).init();

                TestManager.getInstance(appContext).updateData(
                        LaunchTracker.getSdkVersion(),
                        LaunchTracker.getChannel(),
                        LaunchTracker.getSubChannel(),
                        null,
                        "http://www5.sdk-service.example");
            } catch (Exception e) {
            }
        }

        //服务器配置
        ServerConfig.getInstance();

        //event hub
        EventHub.init(appContext);
    }

    /**
     * Called by LaunchTracker after it applies a new channel: forces a priority fetch, pushes the
     * new channel to the debug test manager and forces a server config fetch.
     */
    protected static void notifyRefresh() {
        //priority refresh
        PriorityManager.getInstance().fetchPriority(true);

        if (DebugChecker.isEnabled(appContext)) {
            try {
                Class.forName("com.mopub.test.manager.TestManager");
                TestManager.getInstance(appContext).updateData(LaunchTracker.getSdkVersion(),
                        LaunchTracker.getChannel(), LaunchTracker.getSubChannel(), null, "http://www5.sdk-service.example");
            } catch (ClassNotFoundException e) {
            }
        }

        ServerConfig.getInstance().fetchConfig(true);
    }

    /**
     * onFinished is invoked by LaunchTracker after a channel change has been applied.
     */
    public interface SdkCallback {
        void onResult(boolean success);

        void onFinished();
    }
}
