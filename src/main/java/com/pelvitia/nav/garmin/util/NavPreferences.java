/*
 * Reads and writes the app's settings as static calls on one private SharedPreferences file: a
 * device id and four boolean flags. Each getter opens the file and returns a fixed default when
 * the key was never written: -1 for the device id and false for every flag. Each setter writes one
 * key with apply(), so a getter called next in the same process already sees the new value, while
 * the disk write finishes in the background. InfoActivity uses isLogEnabled and setLogEnabled to
 * drive its log checkbox and buttons.
 */
package com.pelvitia.nav.garmin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, stored under NAV_PREFERENCES.
 */
public class NavPreferences {

    /**
     * Name of the preferences file. Changing it makes every getter fall back to its default,
     * because values stored under the old name are no longer read.
     */
    private static final String KEY = "NAV_PREFERENCES";
    /**
     * Each key string names one entry in that file. Changing a value orphans whatever was stored
     * under the old string.
     */
    private static final String DEVICE_ID_KEY = "DEVICE_ID_KEY";
    private static final String ENABLE_LOG_KEY = "ENABLE_LOG_KEY";
    private static final String FAILURE_DURING_TRANSFER_KEY = "FAILURE_DURING_TRANSFER_KEY";
    private static final String FORCE_SEND_KEY = "FORCE_SEND_KEY";
    private static final String OPEN_APP_KEY = "OPEN_APP_KEY";

    /**
     * getLong returns a primitive, so the boxed result is never null. Check for -1 to tell "never
     * set" apart from a real id.
     */
    public static Long getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getLong(DEVICE_ID_KEY, -1);
    }

    public static boolean isLogEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(ENABLE_LOG_KEY, false);
    }

    public static boolean isFailureDuringTransfer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(FAILURE_DURING_TRANSFER_KEY, false);
    }

    public static boolean isForceSend(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(FORCE_SEND_KEY, false);
    }

    public static boolean isOpenApp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(OPEN_APP_KEY, false);
    }

    /**
     * The Long is unboxed for putLong, so passing null throws NullPointerException before anything
     * is written.
     */
    public static void setDeviceId(Context context, Long id) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(DEVICE_ID_KEY, id);
        editor.apply();
    }

    public static void setLogEnabled(Context context, boolean enable) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ENABLE_LOG_KEY, enable);
        editor.apply();
    }

    public static void setFailureDuringTransfer(Context context, boolean failureTransfer) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FAILURE_DURING_TRANSFER_KEY, failureTransfer);
        editor.apply();
    }

    public static void setForceSend(Context context, boolean forceSend) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FORCE_SEND_KEY, forceSend);
        editor.apply();
    }

    public static void setOpenApp(Context context, boolean openApp) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(OPEN_APP_KEY, openApp);
        editor.apply();
    }

}
