package com.garmeren.android.common.rtc;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.garmeren.android.utils.CLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in RTC engine used when no engine is packaged: it keeps the state a call or room asks of
 * it (microphone, camera, who is in the room, which surface shows whom) but carries no media;
 * the surfaces stay empty.
 */
public class EmptyRTCCore implements RTCCore {
    private static final String TAG = "EmptyRTCCore";

    private RTCCallback callback;
    private String room;
    private boolean started = false;
    private boolean voiceEnable = true;
    private boolean cameraEnable = true;
    /**
     * Stays -1 until a room is joined, and cameraTrackEnabled is false while it is -1.
     */
    private int tagType = -1;
    private boolean onlyVideo = false;
    private String identity;
    private final Set<String> participants = new HashSet<>();
    private final Set<SurfaceView> rendering = new HashSet<>();

    @Override
    public SurfaceView newSurface(Context context) {
        // Real surfaces are handed out so layouts work, but nothing is ever drawn on them.
        return new SurfaceView(context);
    }

    @Override
    public void setCallback(RTCCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setVideoSize(int width, int height) {
    }

    @Override
    public void setRoom(Uri server, String room) {
        // server is ignored; only the room name is kept, for the log.
        this.room = room;
    }

    @Override
    public void setSurfaceView(SurfaceView localView, SurfaceView remoteView) {
        // Replaces the earlier pair; a null view is simply left out.
        rendering.clear();
        if (localView != null) {
            rendering.add(localView);
        }
        if (remoteView != null) {
            rendering.add(remoteView);
        }
    }

    @Override
    public void init() {
        CLog.i(TAG, "no RTC engine: call in room " + room + " carries no media");
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void destory() {
        started = false;
        rendering.clear();
        // Also leaves the room, which clears identity and participants.
        leaveRoom();
    }

    @Override
    public void toggleMic(boolean mute) {
        // mute true turns voice off; changVoice sets the same flag with the opposite sense.
        voiceEnable = !mute;
    }

    @Override
    public void switchCamera() {
    }

    @Override
    public void joinRoom(String room, String identity, int tagType, boolean onlyVideo, RoomListener listener) {
        this.room = room;
        this.identity = identity;
        this.tagType = tagType;
        this.onlyVideo = onlyVideo;
        // This member is the only participant ever added here.
        participants.add(identity);
        started = true;
        // Reports this member's own join at once.
        if (listener != null) {
            listener.onParticipantJoined(identity);
        }
    }

    @Override
    public void leaveRoom() {
        participants.clear();
        identity = null;
        started = false;
    }

    @Override
    public boolean getVoiceEnable() {
        return voiceEnable;
    }

    @Override
    public void changVoice(boolean enable) {
        voiceEnable = enable;
    }

    @Override
    public boolean isCameraEnable() {
        return cameraEnable;
    }

    @Override
    public void changeVideo(boolean enable) {
        cameraEnable = enable;
    }

    @Override
    public void changeCamera(SurfaceView view) {
    }

    /**
     * Only this member's own camera exists without an engine.
     */
    @Override
    public boolean cameraTrackEnabled(String identity) {
        // Also false for a viewer (tagType -1), after leaving the room, or with the camera off.
        return started && identity != null && identity.equals(this.identity) && cameraEnable && tagType != -1;
    }

    @Override
    public boolean screenTrackEnabled(String identity) {
        // A screen share never exists here.
        return false;
    }

    @Override
    public void LoadSurfaceView(SurfaceView view, boolean screen) {
        rendering.add(view);
    }

    @Override
    public void removeAllView(SurfaceView view) {
        rendering.remove(view);
    }

    @Override
    public int getTagType() {
        return tagType;
    }

    @Override
    public boolean isOnlyVideo() {
        return onlyVideo;
    }
}
