/*
 * The request bundle is ignored: every bind answers the referrer and the two timestamps given to
 * install, unlike the Play Store, which reports what it recorded for the calling app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install-referrer service: it registers package com.android.vending
 * with Robolectric, with the service that the Install Referrer client binds to, answering the
 * referrer given here.
 */
public class PlayStore {
    private static final String PACKAGE = "com.android.vending";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    public static void install(Application app, final String referrer, final long clickSeconds, final long installSeconds)
            throws Exception {
        ComponentName name = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));

        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(name), name,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
                        answer.putLong("install_begin_timestamp_seconds", installSeconds);
                        return answer;
                    }
                });
    }
}
