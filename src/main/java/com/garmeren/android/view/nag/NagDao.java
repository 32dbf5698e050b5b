package com.garmeren.android.view.nag;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Items of a nag list (a channel whose items the user is asked to go through) that are still
 * waiting to be seen, kept per nag channel. Autoplay removes an item once it has been shown; the
 * settings' "release data" clears them all.
 */
public class NagDao {
    /**
     * Each nag channel keeps its waiting item ids under its own id as one comma-joined string,
     * e.g. "12,15,20".
     */
    private static final String PREFS = "nag_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void removeCacheItem(Context context, Long nagId, Long itemId) {
        // Calls with any null argument are ignored.
        if (context == null || nagId == null || itemId == null) {
            return;
        }
        String key = String.valueOf(nagId);
        String stored = prefs(context).getString(key, "");
        if (TextUtils.isEmpty(stored)) {
            return;
        }
        List<String> ids = new ArrayList<>(Arrays.asList(stored.split(",")));
        // Removes only the first equal id. Removing 15 from "12,15,20" leaves "12,20"; an id not
        // there writes nothing.
        if (ids.remove(String.valueOf(itemId))) {
            SharedPreferences.Editor editor = prefs(context).edit();
            if (ids.isEmpty()) {
                // The channel's key is dropped rather than stored empty.
                editor.remove(key);
            } else {
                editor.putString(key, TextUtils.join(",", ids));
            }
            editor.apply();
        }
    }

    public static void clear(Context context) {
        if (context != null) {
            // Drops every channel at once.
            prefs(context).edit().clear().apply();
        }
    }
}
