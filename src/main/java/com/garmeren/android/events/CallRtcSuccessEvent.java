/*
 * Holds one room id string, set by the constructor, in a public field.
 */
package com.garmeren.android.events;

public class CallRtcSuccessEvent {
    //RtcId
    public String roomId;

    public CallRtcSuccessEvent(String roomId) {
        this.roomId = roomId;
    }
}
