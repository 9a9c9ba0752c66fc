/*
 * Exposes static accessors for remote configuration values, priority lists, launch version and
 * channel data, device and app facts, and the time zone. Each one forwards to an ad-core
 * singleton, LaunchTracker, AppInfo, Build, the application context or Calendar. No state is held
 * here, so every call reads its source at the moment it is made. The package-name method needs
 * GamedexApplication.onCreate to have stored the context first.
 */
package com.lorneren.wordsearch;

import android.os.Build;

import com.android.ads.core.LaunchTracker;
import com.android.ads.core.PriorityManager;
import com.android.ads.core.ServerConfig;

import java.util.Calendar;
import java.util.List;

public class AndroidProx {

    /**
     * The key and useDefault are passed through unchanged, and the list comes straight back from
     * PriorityManager.
     */
    public static List<String> getPList(String key, boolean useDefault) {
        return PriorityManager.getInstance().getPriorityList(key, useDefault);
    }

    public static String getString(String key,String def){
        return  ServerConfig.getInstance().getString(key,def);
    }

    public static String getParamString(){
        return  ServerConfig.getInstance().getConfigString();
    }
    public static boolean getBoolean(String key,boolean def){
        return  ServerConfig.getInstance().getBoolean(key,def);
    }

    public static  int  getInt(String key,int def){
        return ServerConfig.getInstance().getInt(key,def);
    }
    public static long getLong(String key,long def){
        return ServerConfig.getInstance().getLong(key,def);
    }
    public  static double getDouble(String key,double def){
        return ServerConfig.getInstance().getDouble(key,def);
    }
    /**
     * Despite the client-ID name, this returns LaunchTracker's SDK version.
     */
    public static int getClientID() { return LaunchTracker.getSdkVersion();}

    public static String getCh() { return LaunchTracker.getChannel(); }

    public static String getSubCh() { return LaunchTracker.getSubChannel(); }

    public  static String getDeviceModel(){return AppInfo.getDeviceModel(); }

    /**
     * Joining with "" turns the int version code into text, so a failed lookup gives "0".
     */
    public  static  String pkgVersion(){ return ""+AppInfo.getVersionCode(); }

    public static String getOSVersion(){return Build.VERSION.RELEASE; }

    public static String getPackageName(){ return GamedexApplication.getAppContext().getPackageName(); }

    public static boolean isInstalled(String pkgName){ return AppInfo.isInstalled(pkgName); }

    public static String getTimeZone(){
        return Calendar.getInstance().getTimeZone().getID();
    }
}
