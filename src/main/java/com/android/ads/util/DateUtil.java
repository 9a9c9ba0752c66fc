/*
 * Gives the device's local date as an int that orders by size; for example, 20240306 > 20240305.
 */
package com.android.ads.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Today as yyyyMMdd, e.g. 20240305.
     */
    public static int getToday() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()));
    }
}
