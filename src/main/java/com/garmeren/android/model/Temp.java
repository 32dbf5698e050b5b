/*
 * Stores an outgoing chat message as a local database row and turns it into two forms: a Chat
 * object built from the row plus the sender's name, and a list of name/value parameters for an
 * HTTP request. Both methods read the same fields, so a field added to one path is not seen by the
 * other unless it is added there too.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class Temp extends Model{
    @Column(name = "cid")
    public Long cid;
    @Column(name = "fromid")
    public Long fromid;
    @Column(name = "type")
    public Integer type;
    @Column(name = "subtype")
    public Integer subtype;
    @Column(name = "title")
    public String title;
    @Column(name = "message")
    public String message;
    @Column(name = "audiourl")
    public String audiourl;
    @Column(name = "fileurl")
    public String fileurl;
    @Column(name = "pageurl")
    public String pageurl;
    @Column(name = "address")
    public String address;
    @Column(name = "lat")
    public Double lat;
    @Column(name = "log")
    public Double log;
    @Column(name = "radius")
    public Double radius;
    @Column(name = "takentime")
    public Long takentime;
    @Column(name = "eventid")
    public Long eventid;
    @Column(name = "referenceid")
    public Long referenceid;
    @Column(name = "roomid")
    public Long roomid;
    @Column(name = "points")
    public Long points;
    @Column(name = "allowpin")
    public Integer allowpin;
    @Column(name = "timer")
    public Integer timer;
    /**
     * Stored in the column towho. When it is set, it is sent as the to parameter and also makes
     * parseChat copy points.
     */
    @Column(name = "towho")
    public Long to;
    
    /**
     * The user supplies only the display name. The account id comes from the app configuration,
     * and all three chat times are set to takentime.
     */
    public Chat parseChat(User user){
    	Chat chat=new Chat();
    	// The chat id is the row id negated, so row 7 gives the id -7.
    	chat.ID = -getDbId();
    	chat.AccountID=AppConfiguration.get().ACCOUNT_ID;
    	chat.m_FirstName = user.FirstName;
    	chat.m_LastName = user.LastName;
    	chat.Type=type;
    	chat.SubType=subtype;
    	chat.FromID = fromid;
    	chat.ReferenceID = referenceid;
    	chat.FollowingID = eventid;
    	chat.Title = title;
    	chat.Message = message;
    	chat.Address = address;
    	chat.Lat = lat;
    	chat.Log = log;
    	chat.Radius = radius;
    	chat.FileUrl=fileurl;
    	chat.AudioUrl=audiourl;
    	chat.PageUrl=pageurl;
    	chat.TakenTime=takentime;
    	chat.CreateTime=takentime;
    	chat.ModifyTime=takentime;
    	// Points are carried over only when a recipient is set; otherwise chat.Points keeps
    	// whatever value Chat starts with.
    	if(to!=null) {
            chat.Points = points;
        }
    	return chat;
    }
    
    /**
     * room, type, subtype and takentime are added every time. The other fields are added only when
     * they are non-null, or non-empty for strings, so the parameter list varies from one message
     * to the next.
     */
    public List<NameValue> getHttpParams(){
    	List<NameValue> params=new ArrayList<>();
        params.add(new NameValue("room", roomid));
        
        if(!TextUtils.isEmpty(title)) {
            params.add(new NameValue("title", title));
        }
        if(!TextUtils.isEmpty(message)) {
            params.add(new NameValue("message", message));
        }
        params.add(new NameValue("type", type));
        params.add(new NameValue("subtype", subtype));
        //Location
        if(Util.validateLocation(lat,log)){
            // Sent only when Util.validateLocation accepts the pair. The value joins lat, log and
            // radius with commas, so 1.5, 2.5 and 100.0 give 1.5,2.5,100.0.
            params.add(new NameValue("geocode",lat+","+log+","+radius));
        }
        if(!TextUtils.isEmpty(address)) {
            params.add(new NameValue("address", address));
        }
        //TakenTime
        params.add(new NameValue("takentime", takentime));
        if(!TextUtils.isEmpty(fileurl)) {
            params.add(new NameValue("fileurl", fileurl));
        }
        if(!TextUtils.isEmpty(pageurl)) {
            params.add(new NameValue("pageurl", pageurl));
        }
        if(points!=null) {
            // The points field is sent under the name photoid.
            params.add(new NameValue("photoid", points));
        }
        if(allowpin!=null) {
            params.add(new NameValue("allowpin", allowpin));
        }
        if(fromid!=null) {
            params.add(new NameValue("fromid", fromid));
        }
        if(referenceid!=null) {
            params.add(new NameValue("referenceid", referenceid));
        }
        if(timer!=null) {
            params.add(new NameValue("timer", timer));
        }
        if(to!=null) {
            params.add(new NameValue("to", to));
        }
        return params; 
    }

    /**
     * Returns getDbId(), the same value that parseChat negates for the chat id.
     */
    @Override
    public Long getID() {
        return getDbId();
    }
}
