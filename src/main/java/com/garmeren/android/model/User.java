/*
 * Stores a user account as a local database row and builds one from a JSON object string, keeping
 * the field defaults for any optional key the JSON lacks. getAccountName formats the display name
 * with the same rule the entry models use.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.garmeren.android.utils.SpellUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {
	/**
	 * Numeric fields start at 0, with Sex at SEX_NONE, so a number missing from the JSON reads as
	 * that default rather than null. String fields stay null.
	 */
	@Column(name = "id")
	public Long ID=0l;
	@Column(name = "userid")
	public String UserID;
	@Column(name = "appid")
	public Integer AppID=0;
	@Column(name = "password")
	public String Password;
	@Column(name = "firstname")
	public String FirstName;
	@Column(name = "lastname")
	public String LastName;
	@Column(name = "nickname")
	public String NickName;
	@Column(name = "type")
	public Integer Type=0;
	@Column(name = "sex")
	public Integer Sex=SEX_NONE;
	@Column(name = "fbid")
	public String FBID;
	@Column(name = "ecount")
	public Integer ECount=0;
	@Column(name = "siteno")
	public String SiteNo;
	@Column(name = "referralid")
	public Integer ReferralID=0;
	@Column(name = "expireddate")
	public String ExpiredDate;
	@Column(name = "hostphotourl")
	public String HostPhotoUrl;
	@Column(name = "awardpoints")
	public Integer AwardPoints=0;
	@Column(name = "info")
	public String Info;
	@Column(name = "active")
	public Integer Active=0;
	@Column(name = "roleflag")
	public Integer RoleFlag=0;
	@Column(name = "updatetime")
	public Long UpdateTime=0l;
	@Column(name = "createtime")
	public Long CreateTime=0l;
	@Column(name = "m_nerror")
	public String m_nError;
	/**
	 * parseObject does not read isSelf or isCurrent, so both stay 0 unless they are assigned after
	 * parsing.
	 */
	@Column(name = "isself")
	public Integer isSelf=0;
	@Column(name = "iscurrent")
	public Integer isCurrent=0;

	/**
	 * These are the values for Sex; SEX_NONE also matches the field's default.
	 */
	public static final int SEX_NONE = 0;
	public static final int SEX_MALE = 1;
	public static final int SEX_FEMALE = 2;
	
	@Override
	public Long getID() {
		return ID;
	}

    /**
     * Returns a new User, or null if the string is not valid JSON or any read fails. The exception
     * is only printed.
     */
    public static User parseObject(String userObjectStr){
        User user=null;
        try {
            user=new User();
            JSONObject userObject=new JSONObject(userObjectStr);
            // ID and UserID are read without a has() check, so a missing key throws JSONException
            // and the method returns null. Every other key is optional.
            user.ID=userObject.getLong("ID");
            user.UserID=userObject.getString("UserID");
            // Each optional key is copied only when present. getInt and getLong still throw if a
            // present value cannot be converted to a number, and the method then returns null.
            if (userObject.has("AppID")) {
				user.AppID=userObject.getInt("AppID");
			}
            if (userObject.has("Password")) {
            	user.Password=userObject.getString("Password");
			}
            if (userObject.has("FirstName")) {
            	user.FirstName=userObject.getString("FirstName");
			}
            if (userObject.has("LastName")) {
            	user.LastName=userObject.getString("LastName");
			}
            if (userObject.has("NickName")) {
            	user.NickName=userObject.getString("NickName");
			}
            if (userObject.has("Type")) {
            	user.Type=userObject.getInt("Type");
			}
            if (userObject.has("Sex")) {
            	user.Sex=userObject.getInt("Sex");
			}
            if (userObject.has("FBID")) {
            	user.FBID=userObject.getString("FBID");
			}
            if (userObject.has("ECount")) {
            	user.ECount=userObject.getInt("ECount");
			}
            if (userObject.has("SiteNo")) {
            	user.SiteNo=userObject.getString("SiteNo");
			}
            if (userObject.has("ReferralID")) {
            	user.ReferralID=userObject.getInt("ReferralID");
			}
            if (userObject.has("ExpiredDate")) {
            	user.ExpiredDate=userObject.getString("ExpiredDate");
			}
            if (userObject.has("HostPhotoUrl")) {
            	user.HostPhotoUrl=userObject.getString("HostPhotoUrl");
			}
            if (userObject.has("AwardPoints")) {
            	user.AwardPoints=userObject.getInt("AwardPoints");
			}
            if (userObject.has("Info")) {
            	user.Info=userObject.getString("Info");
			}
            if (userObject.has("Active")) {
            	user.Active=userObject.getInt("Active");
			}
            if (userObject.has("RoleFlag")) {
            	user.RoleFlag=userObject.getInt("RoleFlag");
			}
            if (userObject.has("UpdateTime")) {
            	user.UpdateTime=userObject.getLong("UpdateTime");
			}
            if (userObject.has("CreateTime")) {
            	user.CreateTime=userObject.getLong("CreateTime");
			}
            if (userObject.has("m_nError")) {
            	user.m_nError=userObject.getString("m_nError");
			}
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return user;
    }

	/**
	 * A first or last name containing Chinese is shown last name first with no separator;
	 * otherwise it is first name, a space, then last name, both joined through Entry.joinName.
	 */
	public String getAccountName() {
		if (SpellUtil.hasChinese(FirstName) || SpellUtil.hasChinese(LastName)) {
			return Entry.joinName(LastName, FirstName, "");
		}else{
			return Entry.joinName(FirstName, LastName, " ");
		}
	}
}
