package com.garmeren.android.twilio;

import android.content.Context;

import com.garmeren.android.common.rtc.EmptyRTCCore;

/**
 * Twilio Video engine (RTCProxy's second choice). The Twilio SDK is not in this build, so the empty
 * engine stands in for it: calls and rooms keep their state but carry no media.
 */
public class TwilioRTCCore extends EmptyRTCCore {
    /**
     * context is accepted for the constructor's shape and is not used.
     */
    public TwilioRTCCore(Context context) {
        super();
    }
}
