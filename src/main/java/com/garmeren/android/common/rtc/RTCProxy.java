/*
 * Picks a real-time communication engine at run time by loading implementation classes by name.
 * newInstance tries the WebRTC core, then the Twilio core, and the first one that loads wins. If
 * neither loads it falls back to an EmptyRTCCore, so it never returns null.
 */
package com.garmeren.android.common.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class RTCProxy {
    public static RTCCore newInstance(Context context){
        RTCCore core = reflectCore(context,"com.garmeren.android.webrtc.AppRTCCore");
        if(core == null){
            core = reflectCore(context,"com.garmeren.android.twilio.TwilioRTCCore");
            if(core == null){
                core = new EmptyRTCCore();
            }
        }
        return core;
    }

    /**
     * Requires a public constructor taking a Context. A missing class, a missing constructor or a
     * failing constructor is logged and yields null, so the caller can try the next name.
     */
    private static RTCCore reflectCore(Context context, String name){
        try {
            Class<?> rtcClass = Class.forName(name);
            Constructor<?> constructor = rtcClass.getConstructor(Context.class);
            return (RTCCore) constructor.newInstance(context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SurfaceView newSurface(Context context){
        // Builds a new core on each call just to obtain its surface.
        return newInstance(context).newSurface(context);
    }
}
