/*
 * Models a like as an Entry, mapping its fields onto the accessors and reporting ITEM_TYPE_LIKE.
 * ExtraInfo holds "#key=value" tokens, read by getExtraInfo and hasExtraInfo with the same regex
 * scheme as Event's TransferInfo. isHost compares the account fields with AppConfiguration.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Like extends Entry {
    public Long ID = 0L;

    public Long ReferenceID;

    public Long FollowingID = 0L;

    public Long AccountID = 0L;

    public Long OriginalID = 0L;

    public Long FromID = 0L;

    public String Title;

    public String Content;

    public Integer Type = 0;

    public Integer SubType = 0;

    public Long TakenTime = 0L;

    public String AudioUrl;

    public Integer VoteNumber = 0;

    public Integer CashPoints = 0;

    public Integer Points = 0;

    public String ExtraInfo;

    public String Address;

    public Long ModifyTime = 0L;

    public Long CreateTime = 0L;

    public String m_FirstName;

    public String m_LastName;

    public Integer m_ItemType = 0;

    public Double Lat = 0d;

    public Double Log = 0d;

    /**
     * Alert types come in off/on pairs, where each on value is its off value plus one.
     */
    public static final int TYPE_GROUP_ALERT_OFF = 64;
    public static final int TYPE_GROUP_ALERT_ON = 65;
    public static final int TYPE_PERSON_ALERT_OFF = 66;
    public static final int TYPE_PERSON_ALERT_ON = 67;
    public static final int TYPE_OFFICIAL_ALERT_OFF = 68;
    public static final int TYPE_OFFICIAL_ALERT_ON = 69;

    public static final int SUBTYPE_YOUTUBE = 11;
    public static final int SUBTYPE_AMA = 12;
    public static final int SUBTYPE_TRANSLATION = 13;
    public static final int SUBTYPE_COIN_STOCK = 14;
    public static final int SUBTYPE_POKER = 50;
    public static final int SUBTYPE_TRAIN = 51;
    public static final int SUBTYPE_POKER_COMPLETED = 99;

    public Like() {
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Content;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public String getAccountName() {
        if (SpellUtil.hasChinese(m_FirstName)
                || SpellUtil.hasChinese(m_LastName)) {
            return joinName(m_LastName, m_FirstName, "");
        }
        return joinName(m_FirstName, m_LastName, " ");
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_LIKE;
    }

    /**
     * Strips line feeds from the stored ExtraInfo itself, so the object changes. It then returns
     * the trimmed value after the first "#key=", up to the next "#" or the appended "^". Returns
     * null when ExtraInfo is empty or no "#key=" token exists. Example: "#ama=5\n#x=1" becomes
     * "#ama=5#x=1", and key ama yields "5".
     */
    public String getExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return null;
        }
        this.ExtraInfo = this.ExtraInfo.replaceAll("\n", "");
        Pattern pattern = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(this.ExtraInfo + "^");
        while (matcher.find()) {
            String item = matcher.group();
            int idx = item.indexOf("=");
            return item.substring(idx + 1, item.length() - 1).trim();
        }
        return null;
    }

    /**
     * Matches "#key" followed by a space, "=", "#" or "^", case-insensitively, against ExtraInfo
     * as stored; only getExtraInfo removes line feeds.
     */
    public boolean hasExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return false;
        }
        Pattern pattern = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(this.ExtraInfo + "^");
        while (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * True only when AccountID equals the configured ACCOUNT_ID and OriginalID equals its
     * negation. With ACCOUNT_ID 42, that means AccountID 42 and OriginalID -42.
     */
    public boolean isHost(){
        return AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                && OriginalID.longValue() == -AppConfiguration.get().ACCOUNT_ID.longValue();
    }
}
