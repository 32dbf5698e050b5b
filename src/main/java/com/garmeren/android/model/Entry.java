/*
 * Defines the shared contract that chat and comment records implement so they can be handled
 * through one type. It also provides a name-joining helper and a per-instance send state.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

public abstract class Entry {
    public static final String COMMAND_JOIN_ROOM = ":+";
    public static final String COMMAND_NEARBY_FRIENDS = ":%5E";
    public static final String COMMAND_BELONG_2_SOMEONE = ":@";
    public static final String COMMAND_CREATE_CHAT_ROOM = ":?@";
    public static final String COMMAND_MAYBE_FRIENDS = ":??";

    public static final int STATE_NORMAL = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_FAILURE = 2;
    public static final int STATE_SPECIAL = -1;
    /**
     * Holds one of the STATE_ constants, and every new entry starts as normal.
     */
    public int state = STATE_NORMAL;
    public String t_Spell;

    /**
     * Skips null or empty parts and inserts the divider only when both parts are present.
     * ("Ann","Lee"," ") gives "Ann Lee", ("","Lee"," ") gives "Lee", and two empty parts give an
     * empty string, never null.
     */
    public static String joinName(String first, String last, String divide) {
        String accountName = "";

        if (!TextUtils.isEmpty(first)) {
            accountName += first;
        }
        if (!TextUtils.isEmpty(last)) {
            if (!TextUtils.isEmpty(accountName)) {
                accountName += divide;
            }
            accountName += last;
        }
        return accountName;
    }

    public abstract int getItemType();

    public abstract Long getId();

    public abstract Long getTime();

    public abstract Long getTakenTime();

    public abstract Long getFollowingId();

    public abstract Long getAccountId();

    public abstract String getTitle();

    public abstract String getContent();

    public abstract String getAccountName();

    public abstract Double getLat();

    public abstract Double getLng();
}
