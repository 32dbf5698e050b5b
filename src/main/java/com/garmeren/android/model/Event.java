/*
 * Models a feed entry of item type event, exposing its fields through the Entry accessors and
 * reading behaviour switches out of the free-form TransferInfo string. TransferInfo holds tokens
 * such as "#key=value". getTransferInfo and hasTransferInfo match those tokens with
 * case-insensitive regexes, and parseTransferInfo and joinTransferInfo convert them to and from a
 * map. The ad, RTMP and live checks combine those tokens with AppConfiguration values, and a key
 * on the event wins over the global setting. StartUp, Type and Rank are compared against the
 * constants to classify the event.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Event extends Entry {

    /**
     * Numeric wrapper fields start at 0 rather than null, so the == checks below, which unbox
     * them, have a value on a fresh object.
     */
    public Long ID = 0L;

    public Integer Type = 0;

    public Long AccountID = 0L;

    public Integer Rank = 0;

    public Double Lat = 0d;

    public Double Log = 0d;

    public Double Radius = 0d;

    public String DeviceName;

    public String CoverUrl;

    public String Description;

    /**
     * Tag string such as "#live=1 #rtmpDomain=x.y", read by the TransferInfo methods;
     * joinTransferInfo replaces it wholesale.
     */
    public String TransferInfo;

    public Long OriginalID = 0L;

    public Long FromID = 0L;

    public Integer WeekendFlag = 0;

    public Integer VoteNumber = 0;

    public Integer StartUp = 0;

    public Integer TotalFollower = 0;

    public Integer TotalFollowing = 0;

    public Integer TotalPhoto = 0;

    public Integer TotalChat = 0;

    public Integer TotalLike = 0;

    public Integer InviteFlag = 0;

    public Integer Points = 0;

    public Integer CashPoints = 0;

    public Integer PostPhotoFlag = 0;

    public String Phone;

    public String Address;

    public String LastName;

    public String FirstName;

    public String HostPhotoUrl;

    public String ExpireDate;

    public String ActionUrl;

    public String PhoneStr;

    public String Info;

    public Long ModifyTime = 0L;

    public Long CreateTime = 0L;

    public Integer m_ConfirmFlag = 0;

    public Integer m_PointsAMA = 0;

    public Integer m_CashPointsAMA = 0;

    public Integer m_TotalAMA = 0;

    public Integer m_Coins = 0;

    public Integer m_Sex = 0;

    /**
     * Transient, so Java serialization and serializers that honour the modifier leave it out.
     */
    public transient List<Entry> relationItems;

    /**
     * StartUp codes tested by the is... methods; STARTUP_ALLAPPS and STARTUP_APP share the value
     * 40, so isAllApps holds for either name.
     */
    public static final int STARTUP_VIRTUAL = 9;

    public static final int STARTUP_MONSTER = 78;
    public static final int STARTUP_IBAA = 2;
    public static final int STARTUP_VROOM = 26;
    public static final int STARTUP_AMA = 16;
    public static final int STARTUP_BROADCAST = 14;
    public static final int STARTUP_APP = 40;
    private static final int STARTUP_APP_MUSIC = 43;
    public static final int STARTUP_MYPET = 79;
    public static final int STARTUP_COIN = 45;
    public static final int STARTUP_STORY = 51;
    public static final int STARTUP_QUIZ = 50;
    public static final int STARTUP_MARKET = 30;
    public static final int STARTUP_INVITE = 83;

    public static final int STARTUP_TEST = 11;
    public static final int STARTUP_STUDY = 12;
    public static final int STARTUP_RESULT = 13;

    public static final int STARTUP_JOB = 28;
    public static final int STARTUP_FUND = 33;
    public static final int STARTUP_MATCH = 34;
    public static final int STARTUP_TEAM = 35;
    public static final int STARTUP_WEPRO = 36;
    public static final int STARTUP_FORUM = 29;

    public static final int STARTUP_POKER = 38;

    public static final int STARTUP_ALLAPPS = 40;
    public static final int STARTUP_ADS = 55;
    private static final int STARTUP_CUPID_PROFILE = 70;
    public static final int STARTUP_ZODIAC = 81;
    public static final int STARTUP_SAT = 75;
    public static final int STARTUP_SHOP_US = 63;

    public static final int WEEKFLAG_DAILY = 8;
    public static final int WEEKFLAG_MONDAY = 1;
    public static final int WEEKFLAG_TUESDAY = 2;
    public static final int WEEKFLAG_WENDESDAY = 3;
    public static final int WEEKFLAG_THURSDAY = 4;
    public static final int WEEKFLAG_FRIDAY = 5;
    public static final int WEEKFLAG_SATURDAY = 6;
    public static final int WEEKFLAG_SUNDAY = 7;
    public static final int WEEKFLAG_WEEKDAY = 9;
    public static final int WEEKFLAG_WEEKEND = 10;
    public static final int WEEKFLAG_SOCIAL = 11;
    public static final int WEEKFLAG_PUBLIC = 12;
    public static final int WEEKFLAG_PRIVATE = 0;
    public static final int WEEKFLAG_IPHONE = 64;
    public static final int WEEKFLAG_ANDROID = 65;
    public static final int WEEKFLAG_WINDOWPHONE = 66;

    public static final int WEEKFLAG_STICKER = 1015;

    public static final int WEEKFLAG_TWITTER = 110;
    public static final int WEEKFLAG_GOOGLEPLUS = 120;
    public static final int WEEKFLAG_FACEBOOK = 100;

    public static final int RANK_PROFILE = 31;

    public static final long EVENT_STICKER = 135853L;
    public static final long EVENT_BRIEFCASE = 1470654L;
    public static final long EVENT_ADD_FRIEND = 1801946L;
    public static final long EVENT_SHARE = 1470426L;
    public static final long EVENT_PLACES = 138561L;
    public static final long EVENT_FOLLOWING = 136444L;
    public static final long EVENT_FOLLOWER = 1655231L;
    public static final long EVENT_GROUP = 1469744L;
    public static final long EVENT_CONTACT = 1464317L;
    public static final long EVENT_CHANNEL = 1469432L;
    public static final long EVENT_FAVORITE = 138529L;
    public static final long EVENT_CHAT = 1037556L;
    public static final long EVENT_APPS = 1708263L;
    public static final long EVENT_PRIVATE = 1470662L;
    public static final long EVENT_TRASH = 99;
    public static final long EVENT_AMA = 16;
    public static final long EVENT_QUESTION = 161;
    public static final long EVENT_PAID = 13;
    public static final long EVENT_BALANCE = 19;
    public static final long EVENT_INCOME = 18;

    /**
     * True when FromID is non-zero; FromID starts at 0, so a fresh Event does not count.
     */
    public boolean isBriefcase() {
        return FromID != 0;
    }

    /**
     * Returns the value after the first "#key=" in TransferInfo, or null if there is none. A "^"
     * is appended so the last token still has a terminator. The lazy group stops at the next "#"
     * or "^", but for key icmd (any case) it stops at a space or "^". Example: on "#live=1
     * #rtmpDomain=x.y", key rtmpDomain matches "#rtmpDomain=x.y^" and returns "x.y". Key live
     * matches "#live=1 #" and, after dropping the terminator and trimming, returns "1". The key is
     * spliced into the regex unescaped.
     */
    public String getTransferInfo(String key) {
        Pattern pattern = null;
        if ("icmd".equals(key.toLowerCase())) {
            pattern = Pattern.compile("(#" + key + "=)(.*?)([ ^])", Pattern.CASE_INSENSITIVE);
        } else {
            pattern = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
        }
        Matcher matcher = pattern.matcher(this.TransferInfo + "^");
        // Only the first match is used, because the loop body returns at once.
        while (matcher.find()) {
            String item = matcher.group();
            int idx = item.indexOf("=");
            return item.substring(idx + 1, item.length() - 1).trim();
        }
        return null;
    }

    /**
     * True when "#key" is followed by a space, "=", "#" or the appended "^", case-insensitively.
     * "#key" with no value counts, but "#keyX" does not. Empty or null TransferInfo gives false.
     */
    public boolean hasTransferInfo(String key) {
        if (TextUtils.isEmpty(TransferInfo)) {
            return false;
        }
        Pattern pattern = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(this.TransferInfo + "^");
        while (matcher.find()) {
            return true;
        }
        return false;
    }
    /**
     * Splits on "#", cuts each part at its first "^", then splits on "=". A key with no "=" maps
     * to null, and a later duplicate key overwrites an earlier one. Example: "#a=1 #b" gives {a=1,
     * b=null}, and the empty part before the first "#" is skipped. Text after a second "=" in a
     * part is dropped. Null TransferInfo gives an empty map.
     */
    public Map<String,String> parseTransferInfo(){
        Map<String, String> map = new HashMap<String, String>();
        if(TransferInfo != null) {
            String[] parts = TransferInfo.split("#");
            for (String p : parts) {
                if(p != null && p.contains("^")){
                    p = p.substring(0,p.indexOf("^"));
                }
                if (!TextUtils.isEmpty(p)) {
                    String[] fields = p.split("=");
                    if (fields.length > 1) {
                        map.put(fields[0].trim(), fields[1].trim());
                    }else {
                        map.put(fields[0].trim(), null);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Rebuilds TransferInfo as space-separated "#key=value" tokens, overwriting the field and
     * returning it. Tokens follow the map's iteration order, a null value is written as the text
     * "null", and an empty map gives "".
     */
    public String joinTransferInfo(Map<String,String> map){
        StringBuffer sb = new StringBuffer("");
        Iterator<String> it = map.keySet().iterator();
        while(it.hasNext()){
            String key =  it.next();
            if(sb.length() > 0){
                sb.append(" ");
            }
            sb.append("#").append(key).append("=").append(map.get(key));
        }
        TransferInfo = sb.toString();
        return TransferInfo;
    }

    /**
     * A user profile is Type 2, or Type 3 with Rank 2.
     */
    public boolean isUserProfile() {
        return (Type == 3 && Rank == 2) || Type == 2;
    }

    public boolean isVirtual() {
        return StartUp == STARTUP_VIRTUAL;
    }

    public boolean isShopUs() {
        return StartUp == STARTUP_SHOP_US;
    }

    public boolean isCupidProfile() {
        return StartUp == STARTUP_CUPID_PROFILE;
    }

    /**
     * Education covers three StartUp codes: test, study and result.
     */
    public boolean isEducation() {
        return StartUp == STARTUP_TEST || StartUp == STARTUP_STUDY || StartUp == STARTUP_RESULT;
    }

    public boolean isBroadcast() {
        return StartUp == STARTUP_BROADCAST;
    }

    public boolean isAllApps() {
        return StartUp == STARTUP_ALLAPPS;
    }

    public boolean isIBAA() {
        return StartUp == STARTUP_IBAA;
    }

    public boolean isJob() {
        return StartUp == STARTUP_JOB;
    }

    public boolean isFund() {
        return StartUp == STARTUP_FUND;
    }

    public boolean isWepro() {
        return StartUp == STARTUP_WEPRO;
    }

    public boolean isForum() {
        return StartUp == STARTUP_FORUM;
    }

    public boolean isStory() {
        return StartUp == STARTUP_STORY;
    }

    public boolean isMatchPost() {
        return StartUp == STARTUP_MATCH;
    }

    public boolean isMarket() {
        return StartUp == STARTUP_MARKET;
    }

    public boolean isInvite() {
        return StartUp == STARTUP_INVITE;
    }

    public boolean isTeam() {
        return StartUp == STARTUP_TEAM;
    }

    public boolean isAppMusic() {
        return StartUp == STARTUP_APP_MUSIC;
    }

    public boolean isMonster() {
        return StartUp == STARTUP_MONSTER;
    }

    public boolean isVroom() {
        return StartUp == STARTUP_VROOM;
    }

    public boolean isMyPet() {
        return StartUp == STARTUP_MYPET;
    }

    /**
     * Unlike the StartUp checks, this one compares Rank with a fixed code.
     */
    public boolean isPlace() {
        return Rank == 1039;
    }

    /**
     * No ExpireDate means not expired. Otherwise the date is converted by DateUtil with the
     * pattern shown and compared with the current time in milliseconds.
     */
    public boolean isExpired() {
        if (TextUtils.isEmpty(ExpireDate)) {
            return false;
        }
        Long expired = DateUtil.getTimeZoneMillis(ExpireDate, "yyyy-MM-dd hh:mm:ss");
        return expired < System.currentTimeMillis();
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public String getTitle() {
        return DeviceName;
    }

    @Override
    public String getContent() {
        return Description;
    }

    @Override
    public Long getId() {
        return ID;
    }

    public Integer getPostPhotoFlag() {
        return PostPhotoFlag;
    }

    @Override
    public Long getTakenTime() {
        return CreateTime;
    }

    /**
     * The following id of an event is its own ID.
     */
    @Override
    public Long getFollowingId() {
        return ID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    /**
     * If either name contains Chinese according to SpellUtil, passes last name then first name
     * with an empty separator; otherwise first then last with a space.
     */
    @Override
    public String getAccountName() {
        if (SpellUtil.hasChinese(FirstName)
                || SpellUtil.hasChinese(LastName)) {
            return joinName(LastName, FirstName, "");
        }
        return joinName(FirstName, LastName, " ");
    }

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_EVENT;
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
     * Builds name/value pairs for forwarding this event: the event's ID, description, title and
     * cover URL, with fixed type 11 and subtype 1.
     */
    public List<NameValue> generateForwardParams() {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("referenceid", ID));
        list.add(new NameValue("type", 11));
        list.add(new NameValue("subtype", 1));
        list.add(new NameValue("message", Description));
        list.add(new NameValue("title", DeviceName));
        list.add(new NameValue("fileurl", CoverUrl));
        return list;
    }

    /**
     * Each ad slot passes its own TransferInfo key and the matching AppConfiguration flag to
     * isAdsVisible.
     */
    public boolean isTopAdsVisible() {
        return isAdsVisible("topAds", AppConfiguration.get().topAds);
    }
    public boolean isMidAdsVisible() {
        return isAdsVisible("midAds", AppConfiguration.get().midAds);
    }
    public boolean isBottomAdsVisible() {
        return isAdsVisible("bottomAds", AppConfiguration.get().bottomAds);
    }
    /**
     * Without a local profile for PROFILE_ID, ads are hidden. A key in this event's TransferInfo
     * overrides the global flag. Ads show only when the chosen value is "1" (or the flag is 1) and
     * DateUtil.isCreatToday returns false for the profile's CreateTime. Example: "#topAds=0" with
     * global topAds 1 hides the top ad, because the event key wins.
     */
    private boolean isAdsVisible(String key, int flag){
        Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        if(profile != null){
            if(hasTransferInfo(key)){
                String value = getTransferInfo(key);
                if("1".equals(value)){
                    if(DateUtil.isCreatToday(profile.CreateTime)) {
                        return false;
                    }else {
                        return true;
                    }
                }

                return false;
            }else{
                if(flag == 1){
                    if(DateUtil.isCreatToday(profile.CreateTime)) {
                        return false;
                    }else {
                        return true;
                    }
                }

                return false;
            }
        }
        return false;
    }

    /**
     * RTMP applies when this event has an rtmpDomain key or the global rtmpDomain is non-empty.
     */
    public boolean useRtmp(){
        if(hasTransferInfo("rtmpDomain")){
            return true;
        }

        if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            return true;
        }

        return false;
    }

    /**
     * The event's value comes first, then the global one; null when neither is set.
     */
    public String getRtmpDomain(){
        if(hasTransferInfo("rtmpDomain")){
            return getTransferInfo("rtmpDomain");
        }

        if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            return AppConfiguration.get().rtmpDomain;
        }

        return null;
    }

    /**
     * The source is chosen by rtmpDomain, not rtmpVhost. An event with rtmpDomain takes its vhost
     * only from its own TransferInfo, possibly null, even when a global vhost exists.
     */
    public String getRtmpVhost(){
        if(hasTransferInfo("rtmpDomain")){
            return getTransferInfo("rtmpVhost");
        }

        if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            return AppConfiguration.get().rtmpVhost;
        }

        return null;
    }

    /**
     * As in getRtmpVhost, an rtmpDomain key on the event selects the event's own value over the
     * global one.
     */
    public String getRtmpReplayDomain(){
        if(hasTransferInfo("rtmpDomain")){
            return getTransferInfo("rtmpReplayDomain");
        }

        if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            return AppConfiguration.get().rtmpReplayDomain;
        }

        return null;
    }

    /**
     * Order matters. An explicit live key wins. Next, an event rtmpDomain means live unless the
     * event also has rtmpReplayDomain. Then a global rtmpDomain means live unless a global replay
     * domain is set. Example: "#rtmpDomain=x #rtmpReplayDomain=y" is not live, whatever the
     * configuration says.
     */
    public boolean isLive(){
        if(hasTransferInfo("live")){
            return true;
        }

        if(hasTransferInfo("rtmpDomain")){
            if(hasTransferInfo("rtmpReplayDomain")){
                return false;
            }else {
                return true;
            }
        }

        if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            if(TextUtils.isEmpty(AppConfiguration.get().rtmpReplayDomain)){
                return true;
            }else{
                return false;
            }
        }

        return false;
    }

    /**
     * Falls back to 16 when the qb_count key is missing or Util.isInteger rejects its value.
     */
    public Integer getQBCount(){
        if(hasTransferInfo("qb_count")){
            String value = getTransferInfo("qb_count");
            if(Util.isInteger(value)){
                return Integer.parseInt(value);
            }else {
                return 16;
            }
        }else{
            return 16;
        }
    }
}
