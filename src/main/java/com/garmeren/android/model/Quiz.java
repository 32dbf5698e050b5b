/*
 * Holds one quiz entry, with its question text, answer fields and author names, and maps it onto
 * the Entry accessors. The accessor logic matches the photo model, except that the content comes
 * from Content rather than a description.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Quiz extends Entry{
	public Long ID;
	public Long CreateTime;
	public Long ModifyTime;
	public Long AccountID;
	public Long FollowingID;
	public Long OriginalID;
	public Long FromID;
	public String m_FirstName;
	public String m_LastName;
	public String m_FirstName2;
	public String m_LastName2;
	public Integer Type;
	public String Title;
	public String Content;
	public String AudioUrl;
	public String FileUrl;
	public String ExtraInfo;
	public String Answer;
	public String Selection;
	public Integer AnswerFlag=0;
	public Integer ViewFlag=0;
	public String AnswerKey;
	public Integer m_PinTotal=0;
	public Integer m_AnswerType=0;
	public Integer Points=0;
	/**
	 * Unlike Points, CommentCount and VoteNumber have no default and stay null until assigned.
	 */
	public Integer CommentCount;
	public Integer VoteNumber;
	public Integer m_AnswerSubType=0;
	public Long TakenTime;
	public Integer DeviceFrom=0;
	public Double Lat=0.0;
	public Double Log=0.0;
	public String FromIp;
	public String CorrectAnswer;
	public String m_NickName;
	public Integer m_ItemType;
	
	@Override
	public int getItemType(){
		return Item.ITEM_TYPE_QUIZ;
	}


	/**
	 * Reports ModifyTime as the entry's time; CreateTime and TakenTime are kept separately.
	 */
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
		return Content;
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

	/**
	 * If either part of the author's name contains Chinese, the last name comes first with no
	 * separator; otherwise the parts are joined first then last, with a space. The second name
	 * pair is not used here.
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
