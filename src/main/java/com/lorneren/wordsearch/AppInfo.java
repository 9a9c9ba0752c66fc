/*
 * Answers package queries through the PackageManager of the stored application context and builds
 * a readable device label from Build fields.
 */
package com.lorneren.wordsearch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    /**
     * A null name or any exception, including a package that is not found, gives false instead of
     * throwing.
     */
    static boolean isInstalled(String packageName) {
        if (null == packageName){
            return false;
        }
        try {
            PackageInfo packageInfo = GamedexApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return (null != packageInfo);
        } catch (Exception ex) {
            return false;
        }
    }
    public static int getVersionCode(){
        int versionCode=0;
        try{
            // Looks up this app's own package; a NameNotFoundException is only logged and leaves
            // the result at 0.
            versionCode = GamedexApplication.getAppContext().getPackageManager().getPackageInfo(GamedexApplication.getAppContext().getPackageName(),0).versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static  String getDeviceModel() {
        String model = android.os.Build.MODEL;
        String manuf = android.os.Build.MANUFACTURER;
        // Only an empty manufacturer falls back to BRAND, and only an empty BRAND falls back to
        // "UNKNOWN"; a null value is not replaced.
        if (manuf != null && manuf.isEmpty()) {
            manuf = android.os.Build.BRAND;
            if (manuf != null && manuf.isEmpty())
                manuf = "UNKNOWN";
        }
        // Strips a leading manufacturer name from the model, ignoring case, along with one space,
        // underscore or hyphen after it; e.g. manuf "Samsung" and model "samsung-SM-G" give
        // "SAMSUNG SM-G", and model "SamsungX1" gives "SAMSUNG X1".
        if (model.toLowerCase().startsWith(manuf.toLowerCase() + " ") ||
                model.toLowerCase().startsWith(manuf.toLowerCase() + "_") ||
                model.toLowerCase().startsWith(manuf.toLowerCase() + "-")) {
            model = model.substring(manuf.length() + 1);
        } else if (model.toLowerCase().startsWith(manuf.toLowerCase()))
            model = model.substring(manuf.length());

        return manuf.toUpperCase() + " " + model;
    }
}
