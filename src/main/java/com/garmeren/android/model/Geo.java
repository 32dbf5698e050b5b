/*
 * Models a map item as an Entry, mapping its public fields onto the Entry accessors and reporting
 * ITEM_TYPE_GEO. Most wrapper fields have no initializer and may be null; only Lat, Log,
 * CommentCount and VoteNumber start at 0.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Geo extends Entry {
    public Long ID;

    public Long ReferenceID;

    public Integer Type;

    public Long AccountID;

    public String Title;

    public String Description;

    public Double Lat = 0d;

    public Double Log = 0d;

    public Long OriginalID;

    public Long FromID;

    public Integer CommentCount = 0;

    public Integer VoteNumber = 0;

    public String AudioUrl;

    public String ExtraInfo;

    public String Address;

    public Integer m_ItemType;

    public Long ModifyTime;

    public Long CreateTime;

    public Long TakenTime;

    public String m_FirstName;

    public String m_LastName;

    public Long FollowingID;

    public Geo() {
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Description;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
    }

    /**
     * Unlike Event, the following id is its own field rather than the item's ID, and it may be
     * null.
     */
    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    /**
     * Follows the same name-order rule as Event: last name then first name with no separator when
     * either name has Chinese according to SpellUtil.
     */
    @Override
    public String getAccountName() {
        if (SpellUtil.hasChinese(m_FirstName)
                || SpellUtil.hasChinese(m_LastName)) {
            return joinName(m_LastName, m_FirstName, "");
        }
        return joinName(m_FirstName, m_LastName, " ");
    }

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_GEO;
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }
}
