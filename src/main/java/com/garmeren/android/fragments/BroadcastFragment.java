/*
 * Base class for the camera-broadcast fragments. The static factories choose the Kickflip-based
 * MainBroadcastFragment or the RtmpBroadcastFragment and pass on the frame size, audio flag and
 * listener. Subclasses implement setup, start, stop and release of the broadcaster, plus filters,
 * muting, lens switching and bitrate. This class keeps the shared RTMP domain and vhost, record
 * mode, session config and stream type.
 */
package com.garmeren.android.fragments;

import android.support.v4.app.Fragment;

import com.garmeren.android.transfer.TransferMgr;

import io.kickflip.sdk.av.SessionConfig;

public abstract class BroadcastFragment extends Fragment{
    private final static String TAG = "BroadcastFragment";

    /**
     * True selects MainBroadcastFragment and false selects RtmpBroadcastFragment; the overload
     * below also hands over a TransferMgr.
     */
    public static BroadcastFragment newInstance(boolean useKickflip, int width, int height, boolean hasAudio, OnBroadcastListener onBroadcastListener) {
        if (useKickflip) {
            return MainBroadcastFragment.getInstance(width, height, hasAudio, onBroadcastListener);
        } else {
            return RtmpBroadcastFragment.getInstance(width, height, hasAudio, onBroadcastListener);
        }
    }

    public static BroadcastFragment newInstance(boolean useKickflip, int width, int height, boolean hasAudio, OnBroadcastListener onBroadcastListener,TransferMgr tranfermgr) {
        if (useKickflip) {
            return MainBroadcastFragment.getInstance(width, height, hasAudio, onBroadcastListener,tranfermgr);
        } else {
            return RtmpBroadcastFragment.getInstance(width, height, hasAudio, onBroadcastListener,tranfermgr);
        }
    }

    protected String rtmpDomain;
    protected String rtmpVhost;

    protected OnBroadcastListener onBroadcastListener;

    protected int recordMode;
    protected SessionConfig mSessionConfig;
    public int mStreamType;

    /**
     * Only stored here; startBroadcasting also receives a domain and vhost as arguments.
     */
    public void setRtmpDomain(String rtmpDomain) {
        this.rtmpDomain = rtmpDomain;
    }

    /**
     * When a session config already exists, the vhost is copied into it as well; otherwise it is
     * only stored.
     */
    public void setRtmpVhost(String rtmpVhost) {
        this.rtmpVhost = rtmpVhost;
        if (mSessionConfig != null) {
            mSessionConfig.setRtmpVhost(rtmpVhost);
        }
    }

    public void setStreamType(int mStreamType) {
        this.mStreamType = mStreamType;
    }

    /**
     * Implemented by the host and held in onBroadcastListener for subclasses to call.
     */
    public interface OnBroadcastListener {
        void onManifest(String localManifest);
        void onThumbnail(String localThumnail);
        void onSegment();
        void exeContinue();
    }


    public abstract boolean canDownload();
    public abstract void applyFilter(int filterType);

    public abstract int getFilter();

    public abstract boolean isReady();

    public abstract void setupBroadcaster();

    public abstract void stopBroadcasting();

    public abstract void startBroadcasting(Long chatId, String rtmpDomain, String rtmpVhost);

    public abstract void releaseBroadcaster();

    public abstract void setMediaType(int mediaType, int mediaSource, boolean sdCard);

    public abstract void setMute(boolean mute);

    public abstract void setNextStep();

    public abstract void setNeedContinue();

    public abstract void uploadComplete();

    public abstract void changeCameraLens();



    public abstract boolean isRecording();

    public int getRecordMode() {
        return recordMode;
    }


    public abstract void resetBitrate(float ratio);

    public abstract int getMediaSource();


    public abstract TransferMgr getTransferMgr();

}
