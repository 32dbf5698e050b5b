package com.garmeren.android.common.rtc;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

/**
 * A real-time audio/video engine, loaded by RTCProxy. A one-to-one call sets its surfaces and
 * room, then init and start, and destory at the end. A video room (several participants, each
 * known by its identity, the account id) joins with joinRoom and renders each participant's
 * camera or screen track into the surface given with LoadSurfaceView.
 */
public interface RTCCore {
    interface RTCCallback {
        /** The other side left or the connection ended. */
        void onHangup();
    }

    interface RoomListener {
        void onParticipantJoined(String identity);

        void onParticipantLeft(String identity);

        /** A participant's camera or screen track went on or off. */
        void onTracksChanged(String identity);
    }

    SurfaceView newSurface(Context context);

    void setCallback(RTCCallback callback);

    void setVideoSize(int width, int height);

    void setRoom(Uri server, String room);

    void setSurfaceView(SurfaceView localView, SurfaceView remoteView);

    void init();

    void start();

    void destory();

    /**
     * mute true silences the microphone; changVoice takes the opposite sense, enable.
     */
    void toggleMic(boolean mute);

    void switchCamera();

    /**
     * Joins a video room as identity: tagType is this member's part (0 guest, 1 host, -1 viewer
     * without controls); onlyVideo leaves the screen share out.
     */
    void joinRoom(String room, String identity, int tagType, boolean onlyVideo, RoomListener listener);

    void leaveRoom();

    boolean getVoiceEnable();

    void changVoice(boolean enable);

    boolean isCameraEnable();

    void changeVideo(boolean enable);

    void changeCamera(SurfaceView view);

    /**
     * Whether this participant's camera track can be rendered now; ask again after
     * onTracksChanged.
     */
    boolean cameraTrackEnabled(String identity);

    boolean screenTrackEnabled(String identity);

    /**
     * screen true takes the screen-share track instead of the camera for this surface.
     */
    void LoadSurfaceView(SurfaceView view, boolean screen);

    /**
     * Stops rendering into view.
     */
    void removeAllView(SurfaceView view);

    int getTagType();

    boolean isOnlyVideo();
}
