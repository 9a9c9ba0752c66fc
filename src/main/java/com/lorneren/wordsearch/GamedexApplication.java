/*
 * An Application subclass that stores itself as a static context at startup, starts the ad SDK
 * with callbacks that do nothing, and logs the saved reward state. Other classes reach the context
 * through getAppContext.
 */
package com.lorneren.wordsearch;

import android.content.Context;
import android.support.d.b;
import android.util.Log;

import com.android.ads.core.SdkInitializer;

public class GamedexApplication extends b {

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before the BuildUtil calls below, which read preferences through
        // getAppContext.
        appContext = this;
        SdkInitializer.init2(this, new SdkInitializer.SdkCallback(){

            @Override
            public void onResult(boolean success) {

            }

            @Override
            public void onFinished() {

            }
        });
        Log.d("Unity","dailyRewardTime :"+BuildUtil.getDailyRewardTime());
        Log.d("Unity","isDailyRewarded :"+BuildUtil.isDailyRewardEd());
    }

    // 如果把上下文以static的形式即可。
    private static Context appContext;

    public static Context getAppContext()
    {
        return appContext;
    }
}
