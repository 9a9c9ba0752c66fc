/*
 * Runs the app's start-up end to end against two stubs, then prints each value the game reads
 * instead of asserting it. One stub is a Play Store that answers an install referrer. The other is
 * a local SDK server that the JVM reaches as its HTTPS proxy. The server is set up before the
 * test, so every HTTPS call from the app lands on it. The referrer is installed before the main
 * looper is advanced.
 */
package com.lorneren.wordsearch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.ads.core.LaunchTracker;
import com.lorneren.wordsearch.notification.Serializer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubs.PlayStore;
import stubs.SdkServer;

/**
 * The start example: Robolectric creates the app from the manifest, then this class makes the
 * calls that the Unity game makes and prints what comes back. Run: mvn -B test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @BeforeClass
    public static void startSdkServer() throws Exception {
        // useAsProxy sets JVM-wide properties and the default socket factory, so it holds for the
        // whole class. The priority JSON gives a DEFAULT list and one for level_end. The config
        // values are the ones read back below by getInt, getBoolean, getDouble, getLong and
        // getString.
        SdkServer server = new SdkServer();
        server.priorityJson = "{\"DEFAULT\":[\"admob\",\"facebook\"],\"level_end\":[\"facebook\"]}";
        server.configJson = "{\"ad_gap\":30,\"show_rate\":true,\"ratio\":0.25,\"since\":1700000000000,\"title\":\"Words\"}";
        server.useAsProxy();
    }

    @Test
    public void playTheGamesPart() throws Exception {
        // The server's signature.php returns utm_source as the channel and utm_campaign as the
        // sub-channel, so getCh and getSubCh should end as fb_ads and summer. The two numbers are
        // the click time and install-begin time, in seconds.
        PlayStore.install(RuntimeEnvironment.getApplication(), "utm_source=fb_ads&utm_campaign=summer", 1700000000L, 1700000100L);
        // Lets main-looper tasks scheduled up to 15 seconds of fake time ahead run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        LaunchTracker.recordLaunch();
        LaunchTracker.postBaseDaily();
        // Runs up to 500 passes of about 10 ms real time, idling the looper and sleeping so work
        // from other threads can land. It stops once the parameter string is filled, getCh no
        // longer reads gp_new and a first server time exists. If that never happens, the loop just
        // ends and the values printed are whatever was set by then.
        for (int i = 0; i < 500 && (AndroidProx.getParamString().isEmpty() || "gp_new".equals(AndroidProx.getCh())
                || LaunchTracker.getFirstServerTime() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("getPList(level_end) = " + AndroidProx.getPList("level_end", false));
        System.out.println("getPList(menu, default) = " + AndroidProx.getPList("menu", true));
        System.out.println("getParamString = " + AndroidProx.getParamString());
        System.out.println("getString(title) = " + AndroidProx.getString("title", "none"));
        System.out.println("getBoolean(show_rate) = " + AndroidProx.getBoolean("show_rate", false));
        System.out.println("getInt(ad_gap) = " + AndroidProx.getInt("ad_gap", 0));
        System.out.println("getLong(since) = " + AndroidProx.getLong("since", 0));
        System.out.println("getDouble(ratio) = " + AndroidProx.getDouble("ratio", 0));
        System.out.println("getCh / getSubCh = " + AndroidProx.getCh() + " / " + AndroidProx.getSubCh());
        System.out.println("getClientID = " + AndroidProx.getClientID());
        System.out.println("getDeviceModel = " + AndroidProx.getDeviceModel());
        System.out.println("pkgVersion = " + AndroidProx.pkgVersion());
        System.out.println("getOSVersion = " + AndroidProx.getOSVersion());
        System.out.println("getPackageName = " + AndroidProx.getPackageName());
        System.out.println("isInstalled(com.android.vending) = " + AndroidProx.isInstalled("com.android.vending"));
        System.out.println("getTimeZone = " + AndroidProx.getTimeZone());
        System.out.println("launch count / first launch = " + LaunchTracker.getLaunchCount() + " / " + LaunchTracker.getFirstLaunchTime());
        System.out.println("server times first / last = " + LaunchTracker.getFirstServerTime() + " / " + LaunchTracker.getLastServerTime());

        // An install date in the past, with today's reward date and the flag set, makes
        // isDailyRewared print true.
        BuildUtil.setInstallTime("2024-03-05");
        BuildUtil.setDailyRewardTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        BuildUtil.setDailyRewardEd(true);
        System.out.println("isDailyRewared = " + BuildUtil.isDailyRewared());
        System.out.println("getLongTimeFromHHmm(08:30) = " + BuildUtil.getLongTimeFromHHmm("08:30"));

        UABroadcastReceiver.setReceiver(new BroadcastReceiverInterface() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast received: " + intent.getAction());
            }
        });
        Context app = GamedexApplication.getAppContext();
        app.sendBroadcast(new Intent("game.NOTIFY").setClass(app, UABroadcastReceiver.class));
        // 300 ms matches the receiver's forwarding delay, so the broadcast line prints here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        System.out.println("Serializer round trip = " + Serializer.FromString(Serializer.ToString("word search")));
    }
}
