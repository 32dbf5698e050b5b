// Stand-in for ActiveAndroid's com.activeandroid.util.Log: hands on to android.util.Log.
package com.activeandroid.util;

public final class Log {
    private Log() {
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    /**
     * Logs on every call, unlike ActiveAndroid, which logs only when its logging is enabled.
     */
    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
