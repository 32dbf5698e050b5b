/*
 * Holds one photo entry as plain public fields and exposes it through the Entry accessors, so
 * shared code can read its id, times, owner, text and coordinates without knowing the concrete
 * type.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Photo extends Entry{
	public Long ID;
	public String Title;
	public Long FromID=0l;
	public Long FollowingID;
	public Long OriginalID;
	public Long AccountID;
	public String m_FirstName;
	public String m_LastName;
	public Integer Type;
	public Integer Points=0;
	public Integer CommentCount=0;
	public Integer VoteNumber=0;
	public Long CreateTime;
	public Long ModifyTime;
	public String Description;
	public String Url;
	public String AudioUrl;
	public String Address;
	/**
	 * Lat and Log default to 0.0, so an unset location reads as 0,0 rather than null.
	 */
	public Double Lat=0.0;
	public Double Log=0.0;
	public String PageUrl;
	public String ExtraInfo;
	public Long TakenTime;
	public Integer m_ItemType;

	@Override
	public int getItemType(){
		return Item.ITEM_TYPE_PHOTO;
	}

	/**
	 * Reports ModifyTime as the entry's time; CreateTime and TakenTime are kept separately.
	 */
	@Override
	public Long getTime() {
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
		return Description;
	}

	/**
	 * If either name part contains Chinese, the last name comes first with no separator; otherwise
	 * it is first name, a space, then last name.
	 */
	@Override
	public String getAccountName() {
		if (SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName)) {
			return joinName(m_LastName, m_FirstName, "");
		}else{
			return joinName(m_FirstName, m_LastName, " ");
		}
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
