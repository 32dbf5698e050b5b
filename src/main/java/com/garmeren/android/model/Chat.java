/*
 * Holds one chat item's data in public fields and exposes it through the Entry getters, so chats
 * and comments can be handled through the same abstract type. Type and SubType take the integer
 * codes declared here, and ID and AccountID feed both the Entry getters and getShareUrl. The
 * author name is built from a first/last pair by picking an order per script and passing the parts
 * to Entry.joinName. ExtraInfo is a free-text string of "#key=value" tokens that getExtraInfo,
 * hasExtraInfo and parseExtraInfo each scan with their own regex, so their parsing rules differ
 * slightly. getClone gives a shallow copy for code that needs to change a chat without touching
 * the original.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Chat extends Entry implements Cloneable {
    public static final int SUBTYPE_LINK_EVENT = 0;
    public static final int SUBTYPE_LINK_EV = 1;
    public static final int SUBTYPE_JOB_FINISH = 3;
    public static final int SUBTYPE_LINK_ROOM = 3;
    public static final int SUBTYPE_LINK_CHAT = 6;
    public static final int SUBTYPE_LINK_COMMENT = 7;
    public static final int SUBTYPE_RTC_CALL = 1;
    public static final int SUBTYPE_RTC_ACCEPT = 2;
    public static final int SUBTYPE_RTC_HANGUP = 3;
    /**
     * Codes from 100 upward, for pinning and the AMA flow, sit apart from the small link and call
     * codes above.
     */
    public static final int SUBTYPE_STICK_TOP = 100;
    public static final int SUBTYPE_AMA_ASK = 101;
    public static final int SUBTYPE_AMA_ASK_CONTINUE = 102;
    public static final int SUBTYPE_AMA_CONVERSATION = 103;
    public static final int SUBTYPE_AMA_END = 104;
    public static final int SUBTYPE_AMA_REJECT = 105;

    /**
     * Values for Type. Several are negative and the numbers are not contiguous, so test against
     * these constants rather than against ranges.
     */
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_STICKER = 2;
    public static final int TYPE_COVERURL = -3;
    public static final int TYPE_YOUTUBE = -2;
    public static final int TYPE_YOUTUBE_CCDN = 90;
    public static final int TYPE_DELETEDCHAT = 3;
    public static final int TYPE_FILECHAT = 4;
    public static final int TYPE_EXAMCHAT = 5;
    public static final int TYPE_PHOTOCHAT = 6;
    public static final int TYPE_CALLSTATUS = 7;
    public static final int TYPE_MAPCHAT = 8;
    public static final int TYPE_MAPCHAT_TRACK = 10;
    public static final int TYPE_SHARE = 11;
    public static final int TYPE_EMAIL = 12;
    public static final int TYPE_SMARTSHARE = 13;
    public static final int TYPE_BROADCAST = 14;
    public static final int TYPE_DATACMD = 9;
    public static final int TYPE_MUSIC = 43;
    public static final int TYPE_RADIOSTATION = 44;
    public static final int TYPE_AMA = 16;
    public static final int TYPE_AMA_EXPERT = 96;
    public static final int TYPE_MONSTER = 78;//monster
    public static final int TYPE_MYPET = 79;//my monster
    public static final int TYPE_ZODIAC = 81;//Zodiac
    public static final int TYPE_AUDIO_CALL = 23;
    public static final int TYPE_VIDEO_CALL = 22;
    public static final int TYPE_SHOP_CART = 66;
    public static final int TYPE_CHAIN = 83;
    public static final int TYPE_WEPRO = 82;
    public static final int TYPE_WIFI = 19;
    public static final Integer TYPE_TWILIO = 26;

    public static final int TYPE_JOB = 28;
    public static final int TYPE_FORUM = 29;
    public static final int TYPE_MARKET = 30;
    public static final int TYPE_FUND = 33;
    public static final int TYPE_MATCH = 34;
    public static final int TYPE_APP = 40;
    public static final int TYPE_VERIFY = 20;
    public static final int TYPE_MONITOR = 18;
    public static final int TYPE_ADDPANIC = 24;
    public static final int TYPE_QUIZ = 50;
    public static final int TYPE_STORY = 51;
    public static final int TYPE_POKER = 101;
    public static final int TYPE_ADD_FRIEND = 62;
    public static final int TYPE_CUPID_STORY = 70;
    public static final int TYPE_CUPID_LIKE = 71;
    public static final int TYPE_CUPID = 72;
    public static final int TYPE_TEXT_PRACTICE = 76;
    public static final int TYPE_SAT = 75;

    public static final long GIFT_ID_CASH = -1L;

    /**
     * Numeric fields start at zero rather than null, so getters and code that unboxes them work
     * without null checks while the defaults hold.
     */
    public Long ID = 0L;
    public Long ReferenceID = 0L;
    public Long PhotoID = 0L;
    public Integer SubType = 0;
    public Integer LiveCount = 0;
    public Integer TimeCount = 0;
    public Integer ShareCount = 0;
    public Integer ViewerCount = 0;
    public Integer m_PinTotal = 0;
    public Double Lat = 0d;
    /**
     * Longitude is stored under the name Log, and getLng returns it.
     */
    public Double Log = 0d;
    public String EOS_ADROLLING_CHAIN_ITEM_ID;//use for the eos
    public String EOS_ADROLLING_ITEM_CHAIN_BALANCE;//use for the eos
    public String EOS_ADROLLING_ITEM_CHAIN_OWNER;//use for the eos
    public Double Radius = 0d;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public Long OriginalID = 0L;
    public Long FromID = 0L;
    public Long Points = 0L;
    public Integer CashPoints = 0;
    public Integer Type = 0;
    public Integer DeviceFrom = 0;
    public Long TakenTime = 0L;
    public Integer CommentCount = 0;
    public Integer VoteNumber = 0;
    public Long ModifyTime = 0L;
    public Long CreateTime = 0L;
    public Long deleteTime = 0L;
    public Long editTime = 0L;
    public Integer m_Like = 0;
    public Integer m_ItemType = 0;
    public Double m_Distance = 0d;
    public String m_FirstName2;
    public String m_LastName2;
    public Long t_RoomId;
    public String Address;
    public String Message;
    public String Title;
    public String ExtraInfo;
    public String AudioUrl;
    public String FileUrl;
    public String PageUrl;
    public String m_LastName;
    public String m_FirstName;
    public String tag_Action;
    /**
     * transient keeps this list out of any serializer that honours the modifier. getClone copies
     * only the reference, so a clone shares the same list.
     */
    public transient List<Long> relationItems;

    @Override
    public Long getTime() {
        // getTime reports ModifyTime rather than CreateTime, while Comment answers the same call
        // with its CreateTime.
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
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
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Message;
    }

    public String getTag_Action() {
        return tag_Action;
    }

    public void setTag_Action(String tag_Action) {
        this.tag_Action = tag_Action;
    }

    public String getShareUrl() {
        if (AppConfiguration.get().webDomain.startsWith("http://") || AppConfiguration.get().webDomain.startsWith("https://")) {
            return AppConfiguration.get().webDomain + "/share?i=" + ID + "&u=" + AccountID + "&a=" + AppConfiguration.get().APP;
        } else {
            return "http://" + AppConfiguration.get().webDomain + "/share?i=" + ID + "&u=" + AccountID + "&a=" + AppConfiguration.get().APP;
        }
    }

    /**
     * Orders the name by script. When SpellUtil.hasChinese reports either part, the result is the
     * last name then the first name with no space; otherwise it is the first name, a space, then
     * the last name. joinName drops empty parts, so a chat with only a first name returns just
     * that name.
     */
    @Override
    public String getAccountName() {
        String accountName;
        if (SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName)) {
            accountName = joinName(m_LastName, m_FirstName, "");
        } else {
            accountName = joinName(m_FirstName, m_LastName, " ");
        }
        return accountName;
    }

    /**
     * Applies the same ordering rule as getAccountName to the second name pair.
     */
    public String getAccountName2() {
        String accountName;
        if (SpellUtil.hasChinese(m_FirstName2) || SpellUtil.hasChinese(m_LastName2)) {
            accountName = joinName(m_LastName2, m_FirstName2, "");
        } else {
            accountName = joinName(m_FirstName2, m_LastName2, " ");
        }
        return accountName;
    }

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_CHAT;
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }

    /**
     * Returns the trimmed value of the first "#key=" token, matched case-insensitively, or null
     * when ExtraInfo is empty or the key is absent.
     */
    public String getExtraInfo(String strkey) {
        if (TextUtils.isEmpty(ExtraInfo)){
            return null;
        }
        // Rewrites the field itself, so once any lookup has run, ExtraInfo has no newlines for
        // every later caller.
        ExtraInfo = ExtraInfo.replaceAll("\n", "");
        // strkey goes into the regex unescaped, so any regex metacharacters in it act as pattern
        // syntax. The lazy middle group stops at the next '#' or at the appended '^', and inside
        // the brackets '^' is a literal character.
        Pattern r = Pattern.compile("(#" + strkey + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
        // The trailing '^' gives the last token an end marker. For ExtraInfo "#color=red #size=5",
        // key "size" matches "#size=5^" and the text between the first '=' and the final character
        // is "5". Key "color" gives "red " before the trim.
        Matcher m = r.matcher(ExtraInfo + "^");
        if (m.find()) {
            String value = m.group();
            return value.substring(value.indexOf("=") + 1, value.length() - 1).trim();
        }

        return null;
    }

    /**
     * Reports whether a "#key" token exists, with or without a value. The key must be followed by
     * a space, '=', '#' or the end marker, so "vip" matches "#vip" and "#vip=1" but not "#vipx".
     * Unlike getExtraInfo, newlines are not stripped here and do not count as a terminator.
     */
    public boolean hasExtraInfo(String strkey) {
        if (TextUtils.isEmpty(ExtraInfo)){
            return false;
        }
        Pattern r = Pattern.compile("(#" + strkey + ")([ =#^])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = r.matcher(ExtraInfo + "^");
        if (matcher.find()) {
            return true;
        }

        return false;
    }

    /**
     * Splits every '#'-prefixed token up to the next space into a map with lower-cased keys, and a
     * bare key maps to null. For example, "#Color=Red #vip" gives color to Red and vip to null. A
     * null ExtraInfo gives an empty map.
     */
    public Map<String, String> parseExtraInfo() {
        Map<String, String> extraInfoMap = new HashMap<>();

        if (ExtraInfo != null) {
            // Tokens end at a space, so a value that contains spaces is cut at the first one. The
            // appended space closes the final token.
            Pattern r = Pattern.compile("(#)(.*?)( )", Pattern.CASE_INSENSITIVE);
            Matcher m = r.matcher(ExtraInfo + " ");
            while (m.find()) {
                String value = m.group();
                // Every '#' is removed and only the text between the first and second '=' is kept,
                // so "#a=b=c" yields a to b. A repeated key overwrites the earlier entry.
                String[] keyPair = value.replace("#", "").split("=");
                if (keyPair.length > 1) {
                    extraInfoMap.put(keyPair[0].toLowerCase().trim(), keyPair[1].trim());
                } else {
                    extraInfoMap.put(keyPair[0].toLowerCase().trim(), null);
                }
            }
        }
        return extraInfoMap;
    }

    /**
     * Object.clone copies field values shallowly: boxed numbers and strings are shared, and
     * relationItems points at the same list. Because Chat implements Cloneable, the null branch is
     * reached only if cloning is refused.
     */
    public Chat getClone() {
        try {
            Chat clone = (Chat) clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

}
