/*
 * Robolectric tests for AndroidProx's device and package facts and for UABroadcastReceiver's
 * delayed forwarding, run on the app that AppTestCase sets up. They change shared static state:
 * the shadowed Build fields and the receiver held by UABroadcastReceiver.setReceiver, which the
 * last step clears again.
 */
package com.lorneren.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.ads.core.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AndroidProxTest extends AppTestCase {

    @Test
    public void deviceModelDropsRepeatedMakerPrefix() {
        // The maker prefix is dropped from the model whatever its case, along with a following
        // dash, and the maker is uppercased: "Samsung-SM-G9" gives "SAMSUNG SM-G9".
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("Samsung-SM-G9");
        assertEquals("SAMSUNG SM-G9", AndroidProx.getDeviceModel());
        // No separator is needed: "samsungX1" loses "samsung" and gives "SAMSUNG X1".
        ShadowBuild.setModel("samsungX1");
        assertEquals("SAMSUNG X1", AndroidProx.getDeviceModel());
        ShadowBuild.setModel("Pixel 8");
        assertEquals("SAMSUNG Pixel 8", AndroidProx.getDeviceModel());
        // With manufacturer and brand both empty, the maker part reads UNKNOWN.
        ShadowBuild.setManufacturer("");
        ShadowBuild.setBrand("");
        assertEquals("UNKNOWN Pixel 8", AndroidProx.getDeviceModel());
    }

    @Test
    public void appInfoFromThePackage() {
        assertEquals("com.example.puzzle", AndroidProx.getPackageName());
        assertEquals("1", AndroidProx.pkgVersion());
        assertEquals(141, AndroidProx.getClientID());
        assertTrue(AndroidProx.isInstalled("com.example.puzzle"));
        assertFalse(AndroidProx.isInstalled("com.example.unknown"));
        // A null package name gives false rather than an exception.
        assertFalse(AndroidProx.isInstalled(null));
    }

    @Test
    public void receiverForwardsAfter300msUntilCleared() {
        final List<Intent> received = new ArrayList<>();
        UABroadcastReceiver.setReceiver(new BroadcastReceiverInterface() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        Context app = GamedexApplication.getAppContext();
        app.sendBroadcast(new Intent("game.NOTIFY").setClass(app, UABroadcastReceiver.class));
        // After 299 ms of fake main-looper time nothing has arrived; one more millisecond reaches
        // the 300 ms delay, and the intent is passed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(0, received.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("game.NOTIFY", received.get(0).getAction());

        app.sendBroadcast(new Intent("game.NOTIFY").setClass(app, UABroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The receiver is cleared 100 ms in, before the delayed hand-off runs, so the second
        // broadcast is never delivered and the count stays at 1.
        UABroadcastReceiver.setReceiver(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, received.size());
    }
}
