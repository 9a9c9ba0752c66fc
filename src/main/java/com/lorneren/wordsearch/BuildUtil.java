/*
 * Stores the daily-reward date, a reward-taken flag and the install date in a private
 * SharedPreferences file. Together with today's date, these decide whether the daily reward counts
 * as already taken. The dates are compared as plain strings, so callers must save them in the same
 * yyyy-MM-dd form the check produces. It also turns an HH:mm clock time into epoch milliseconds
 * for today. Every preference access goes through GamedexApplication's stored context.
 */
package com.lorneren.wordsearch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BuildUtil {

    /**
     * The name of the preferences file that every getter and setter below reads and writes.
     */
    private static String SP_TAG = "myUnityPreference";


    public static boolean getTestMode(){
        return  false;
    }

    public static void setDailyRewardTime(String time){
        Context context = GamedexApplication.getAppContext();

        SharedPreferences mySharedPreferences = context.getSharedPreferences(SP_TAG, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("daily_reward_time", time);
        // commit writes before it returns, and its success result is ignored.
        editor.commit();

    }
    public static String getDailyRewardTime(){
        Context context = GamedexApplication.getAppContext();
        SharedPreferences mySharedPreferences = context.getSharedPreferences(SP_TAG, Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("daily_reward_time", "");
    }

    public static void setDailyRewardEd(boolean trueOrFalse){
        Context context = GamedexApplication.getAppContext();

        SharedPreferences mySharedPreferences = context.getSharedPreferences(SP_TAG, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("today_daily_reward", trueOrFalse);
        editor.commit();

    }
    public static boolean isDailyRewardEd(){
        Context context = GamedexApplication.getAppContext();
        SharedPreferences mySharedPreferences = context.getSharedPreferences(SP_TAG, Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("today_daily_reward", false);
    }

    public static void setInstallTime(String time){
        Context context = GamedexApplication.getAppContext();

        SharedPreferences mySharedPreferences = context.getSharedPreferences(SP_TAG, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("app_install_time", time);
        editor.commit();

    }
    public static String getInstallTime(){
        Context context = GamedexApplication.getAppContext();
        SharedPreferences mySharedPreferences = context.getSharedPreferences(SP_TAG, Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("app_install_time", "");
    }


    public static boolean isDailyRewared()
    {
        Log.d("Unity","BuildUtil.getDailyRewardTime() :"+BuildUtil.getDailyRewardTime());
        Log.d("Unity","BuildUtil.GetCurrentFormatTime() :"+BuildUtil.GetCurrentFormatTime());
        Log.d("Unity","BuildUtil.getInstallTime() :"+BuildUtil.getInstallTime());
        Log.d("Unity","BuildUtil.isDailyRewardEd() :"+BuildUtil.isDailyRewardEd());

        // Because && binds tighter than ||, this is true when the flag is set and the stored
        // reward date is today. It is also true whenever the install date is today, whatever the
        // flag says. For example, an app installed today that has not yet given a reward still
        // returns true.
        return (isDailyRewardEd() && GetCurrentFormatTime().equals(BuildUtil.getDailyRewardTime()) || (GetCurrentFormatTime().equals(BuildUtil.getInstallTime())));
    }

    private static String GetCurrentFormatTime()
    {
        // Formats the current date as zero-padded year-month-day, using the default locale and
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return format.format(date);
    }

    /**
     * Joins today's yyyyMMdd with the given text and parses the result. For example, "08:30"
     * becomes today at 08:30 local time, and text that does not fit the pattern gives 0.
     */
    public static long getLongTimeFromHHmm(String HHmm){
        long time = System.currentTimeMillis();
        String dateTime =  getTimeString( time, "yyyyMMdd" ) ;
        long rtnTime = stringTimeToLong(dateTime+HHmm,"yyyyMMddHH:mm");
        return rtnTime;
    }

    public static String getTimeString(long timeMs, String format) {
        // Locale.ENGLISH keeps the digits and month names fixed whatever the device language is.
        SimpleDateFormat formatDate = new SimpleDateFormat(format, Locale.ENGLISH);
        return formatDate.format(new Date(timeMs));
    }

    public static long stringTimeToLong(String stringTime, String timeFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
        Date date = null;

        try {
            date = simpleDateFormat.parse(stringTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure is only logged, so callers get 0 rather than an exception.
        return (date == null) ? 0 : date.getTime();
    }

}
