package com.garmeren.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small facts the app remembers on this device, per signed-in account where they belong to one:
 * items liked, favourited or disliked, users blocked, groups joined, items paid for or unlocked
 * with a passcode, monsters caught, and the team last shown in the drawer.
 */
public class CacheMap {
    /**
     * Every key lives in this one file, and clearPaid removes any key starting "paid_", so no
     * other fact may use that prefix.
     */
    private static final String PREFS = "cache_map";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Most facts here are only present or absent; has reads presence and never the stored value.
     */
    private static boolean has(Context context, String key) {
        return prefs(context).contains(key);
    }

    private static void put(Context context, String key, String value) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value.
        prefs(context).edit().putString(key, value).apply();
    }

    // likes, favourites and dislikes of items

    public static void saveLikeItemId(Context context, Long itemId) {
        put(context, "like_" + itemId, "1");
    }

    public static boolean hasLikeItemId(Context context, Long itemId) {
        // A null id answers false without a lookup, so "like_null" is never asked for.
        return itemId != null && has(context, "like_" + itemId);
    }

    public static void saveFavItemId(Context context, Long itemId) {
        put(context, "fav_" + itemId, "1");
    }

    public static boolean hasFavItemId(Context context, Long itemId) {
        return itemId != null && has(context, "fav_" + itemId);
    }

    public static void dislikeItemId(Context context, Long itemId) {
        put(context, "dislike_" + itemId, "1");
    }

    // users blocked by an account; lists leave their entries out

    public static void blockUser(Context context, Long accountId, long userId, String name) {
        // A null name is stored as "" so the key still exists and isBlocked answers true; the
        // value only keeps the name.
        put(context, "block_" + accountId + "_" + userId, name == null ? "" : name);
    }

    public static boolean isBlocked(Context context, Long accountId, long userId) {
        // The account id is part of the key, so a block made under one account does not hide the
        // user from another.
        return has(context, "block_" + accountId + "_" + userId);
    }

    // group membership: -1 unknown, 0 not a member, 1 a member

    public static void saveInGroup(Context context, Long accountId, long groupId, int inGroup) {
        // Stored as an int, unlike the "1" strings, so read it back with getInt only.
        prefs(context).edit().putInt("group_" + accountId + "_" + groupId, inGroup).apply();
    }

    public static int isInGroup(Context context, Long accountId, long groupId) {
        // -1 comes back when nothing was saved, meaning unknown rather than not a member.
        return prefs(context).getInt("group_" + accountId + "_" + groupId, -1);
    }

    // items paid for, and items opened with their passcode

    public static void savePaid(Context context, Long accountId, Long itemId) {
        put(context, "paid_" + accountId + "_" + itemId, "1");
    }

    public static boolean hasPaid(Context context, Long accountId, Long itemId) {
        return has(context, "paid_" + accountId + "_" + itemId);
    }

    /**
     * Forgets every item paid for, before the list is taken again from the server.
     */
    public static void clearPaid(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Removals go into one editor and are written once by apply, so the keys being walked do
        // not change under the loop.
        for (String key : prefs(context).getAll().keySet()) {
            // The prefix match clears paid items for every account on the device, and leaves
            // passcode keys alone.
            if (key.startsWith("paid_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void savePasscode(Context context, Long accountId, Long itemId) {
        put(context, "passcode_" + accountId + "_" + itemId, "1");
    }

    public static boolean hasPasscode(Context context, Long accountId, Long itemId) {
        return has(context, "passcode_" + accountId + "_" + itemId);
    }

    // monsters caught in a live item, with the time of the catch

    public static void saveMonster(Context context, Long itemId, long time) {
        // Only the presence of the key counts for hasMonster; the time is kept as the value.
        prefs(context).edit().putLong("monster_" + itemId, time).apply();
    }

    public static boolean hasMonster(Context context, Long itemId) {
        return has(context, "monster_" + itemId);
    }

    // the team shown last in the drawer; 0 for none

    public static void setPreTeamId(Context context, Long teamId) {
        // A null team is stored as 0, the same as never having set one.
        prefs(context).edit().putLong("pre_team_id", teamId == null ? 0L : teamId).apply();
    }

    public static Long getPreTeamId(Context context) {
        // Never null: it gives 0 when nothing was stored.
        return prefs(context).getLong("pre_team_id", 0L);
    }
}
