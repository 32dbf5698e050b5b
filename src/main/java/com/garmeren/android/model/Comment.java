/*
 * Holds one comment or activity record and exposes it through the Entry getters. CommentType takes
 * the event codes declared here, and Type uses the separate TYPE_ numbering. Both timestamps
 * reported to Entry come from CreateTime. Media locations are not stored in fields: getFileUrl and
 * getPageUrl build them from the transfer configuration's S3 domain plus AccountID and ID.
 */
package com.garmeren.android.model;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SpellUtil;

import java.io.Serializable;

public class Comment extends Entry implements Serializable {
    /**
     * Values for CommentType. A few are declared as byte, and their values widen to int when
     * compared with the Integer field.
     */
    public static final int COMMENTTYPE_GENERIC = 1;
    public static final int COMMENTTYPE_LIKE = 2;
    public static final int COMMENTTYPE_LOVE = 15;
    public static final int COMMENTTYPE_DISLIKE = 13;
    public static final int COMMENTTYPE_INACTIVE = 12;
    public static final int COMMENTTYPE_MONSTER = 23;
    public static final int COMMENTTYPE_MONSTERS = 78;
    public static final int COMMENTTYPE_ZODIAC = 81;
    public static final int COMMENTTYPE_NOTIFICATION = 80;
    public static final int COMMENTTYPE_MYPET = 79;
    public static final int COMMENTTYPE_SAT = 75;
    public static final int COMMENTTYPE_TEXT_PRACTICE = 76;

    public static final int COMMENTTYPE_HOST_POST = 48;
    public static final int COMMENTTYPE_PLACE_MARKET = 48;
    public static final int COMMENTTYPE_EMOJI = 18;
    public static final int COMMENTTYPE_FUND = 33;
    public static final int COMMENTTYPE_FORUM = 29;
    public static final int COMMENTTYPE_BOT_INOUT = 62;
    public static final int COMMENTTYPE_ZOMBIE = 63;
    public static final int COMMENTTYPE_GIFT = 17;
    public static final int COMMENTTYPE_PAY_COINS = 19;
    public static final int COMMENTTYPE_PAY_DIAMONDS = 20;
    public static final int COMMENTTYPE_MARKER = 3;
    public static final int COMMENTTYPE_MOVE = 4;
    public static final int COMMENTTYPE_ARRIVE = 5;
    public static final int COMMENTTYPE_LEAVE = 6;
    public static final int COMMENTTYPE_WHEREARETHEY = 7;
    public static final int COMMENTTYPE_STAY = 8;
    public static final int COMMENTTYPE_CHECKIN = 9;
    public static final int COMMENTTYPE_CHECKOUT = 10;
    public static final int COMMENTTYPE_LOCATIONSYNC = 11;
    public static final int COMMENTTYPE_VIDEO = 14;
    public static final int COMMENTTYPE_CASH = 24;
    public static final byte COMMENTTYPE_NEWFOLLOW = 67;
    public static final byte COMMENTTYPE_SHARED = 65;
    public static final int COMMENTTYPE_VIEWED = 64;
    public static final byte COMMENTTYPE_NEWPOST = 66;
    public static final int COMMENTTYPE_VERIFY_YES = 25;
    public static final int COMMENTTYPE_VERIFY_NO = 26;
    public static final int COMMENTTYPE_COMMENT_MATCH = 58;
    public static final int COMMENTTYPE_COMMENT_MATCH_OFFER = 34;
    public static final int COMMENTTYPE_COMMENT_IRC_ACCEPT = 55;
    public static final int COMMENTTYPE_COMMENT_IRC_CALL = 56;
    public static final int COMMENTTYPE_COMMENT_IRC_CALL_ALLOW = 53;
    public static final int COMMENTTYPE_COMMENT_IRC_CANCEL = 54;
    public static final int COMMENTTYPE_COMMENT_LINK_ENTER = 57;
    /**
     * Values for the Type field, which is numbered separately from CommentType, so the same small
     * numbers appear in both sets.
     */
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_QUIZ = 4;
    public static final int TYPE_MAP = 5;
    public static final int TYPE_CHAT = 6;
    public static final int TYPE_MEMBER = 7;
    public static final int TYPE_FLASHCHAT = 9;
    public static final int COMMENTTYPE_JOB_OFFER = 28;
    public static final int COMMENTTYPE_CUPID_COMMENT = 61;
    public static final int COMMENTTYPE_OFFER = 30;
    public static final int COMMENTTYPE_JOB_DISAPPROVE = 59;
    public static final int COMMENTTYPE_JOB_OVRER_COMMENT = 60;
    public static final int COMMENTTYPE_AMA_REPLY = 22;//AMA expert reply
    public static final int COMMENTTYPE_AMA_REFUSE = 21;//AMA expert refuse
    public static final byte COMMENTTYPE_JOIN_ORoom = 68;//join ORoom
    public static final byte COMMENTTYPE_LEAVE_ORoom = 69;//leave ORoom
    public static final int COMMENTTYPE_AUDIO_FILE = 70;//send audio file comment
    public static final int COMMENTTYPE_CCDN_POINT = 90;
    /**
     * Derived from the point code, so it evaluates to 92 and shifts if COMMENTTYPE_CCDN_POINT
     * changes.
     */
    public static final int COMMENTTYPE_CCDN_LOG = COMMENTTYPE_CCDN_POINT + 2;//ccdn log
    public static final int COMMENTTYPE_CCDN_REWARD = 100;//ccdn reward

    /**
     * Fields default to zero so that the URL builders and getters can unbox them without null
     * checks.
     */
    public Long ID = 0L;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public Long PhotoID = 0L;
    public Integer CommentType = 0;
    public Integer Type = 0;
    public Long ReferenceID = 0L;
    public Long TargetID = 0L;
    public Long CreateTime = 0L;
    public Integer m_ItemType = 0;
    public Double Lat = 0d;
    public Double Log = 0d;
    public String Message;
    public String Title;
    public String AudioUrl;
    public String m_LastName;
    public String m_FirstName;
    public Integer t_CashPoint = 0;
    public String PageUrl;

    @Override
    public Long getTime() {
        return CreateTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    /**
     * No separate taken time is stored, so getTime and getTakenTime both report CreateTime.
     */
    @Override
    public Long getTakenTime() {
        return CreateTime;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    public String getAudioUrl() {
        return AudioUrl;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Message;
    }

    /**
     * Builds a plain http URL from the configured S3 domain. AccountID 7 and ID 42 give a path
     * ending in /flash/7-42.jpg, so a change to either id points at a different object.
     */
    public String getFileUrl() {
        return "http://" + TransferConfig.get().getS3Domain() + "/flash/" + AccountID + "-" + ID + ".jpg";
    }

    /**
     * Picks the playlist name by ReferenceID. Any positive value adds -vod, so AccountID 7, ID 42
     * and ReferenceID 3 give 7-42-vod.m3u8, while ReferenceID 0 gives 7-42.m3u8. ReferenceID is
     * unboxed here and must not be null.
     */
    public String getPageUrl() {
        return "http://" + TransferConfig.get().getS3Domain() + "/" + "flash" + "/" + AccountID + "-" + ID + (ReferenceID > 0 ? "-vod.m3u8" : ".m3u8");
    }

    /**
     * Uses the same rule as Chat: last name then first name with no space when
     * SpellUtil.hasChinese reports either part, otherwise first name, a space, then last name.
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

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_COMMENT;
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    /**
     * Longitude is kept in the field named Log.
     */
    @Override
    public Double getLng() {
        return Log;
    }

}
