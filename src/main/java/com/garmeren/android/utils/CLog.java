package com.garmeren.android.utils;

import android.util.Log;

/**
 * The app's log: android.util.Log with the app's tags. c() logs a line under the "CLog" tag.
 */
public class CLog {
    private static final String TAG = "CLog";

    public static void i(String tag, String msg) {
        // String.valueOf lets a null message log as "null", where Log would reject it.
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * Logs at debug level, always under the fixed tag.
     */
    public static void c(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
