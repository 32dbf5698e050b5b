package com.garmeren.android.webrtc;

import android.content.Context;

import com.garmeren.android.common.rtc.EmptyRTCCore;

/**
 * WebRTC engine (RTCProxy tries it first). The WebRTC library is not in this build, so the empty
 * engine stands in for it: calls and rooms keep their state but carry no media.
 */
public class AppRTCCore extends EmptyRTCCore {
    /**
     * Nothing beyond the empty engine is set up here.
     */
    public AppRTCCore(Context context) {
        super();
    }
}
