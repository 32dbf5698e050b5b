// Stand-in for the kickflip fork's io.kickflip.sdk.av.Broadcaster (camera/screen HLS encoder and
// segment uploader): there is no camera, encoder or segment here, so a recording records nothing;
// start and stop come back through the BroadcastListener on the main thread as the real one does
// (stop is followed by completion, there being nothing to upload).
package io.kickflip.sdk.av;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.garmeren.android.EventBus;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.otto.Bus;

import java.io.IOException;

import io.kickflip.sdk.view.GLCameraEncoderView;

public class Broadcaster {
    public String coverPath;

    private final SessionConfig mConfig;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile BroadcastListener mListener;
    private boolean mRecording;
    private boolean mNextStep;
    private boolean mNeedContinue;
    private boolean mMute;
    private boolean mCanDownload;
    private boolean mScreenSharing;
    private int mFilter;
    private int mRecordMode;
    private int mVideoBitrate;
    private GLCameraEncoderView mPreview;
    private MediaProjection mMediaProjection;

    public Broadcaster(Context context, SessionConfig config) throws IOException {
        this(context, config, null);
    }

    public Broadcaster(Context context, SessionConfig config, TransferMgr transferMgr) throws IOException {
        mConfig = config;
    }

    /**
     * The app's bus.
     */
    public Bus getEventBus() {
        return EventBus.getBus();
    }

    public SessionConfig getSessionConfig() {
        return mConfig;
    }

    public void setBroadcastListener(BroadcastListener listener) {
        mListener = listener;
    }

    public void setPreviewDisplay(GLCameraEncoderView view) {
        mPreview = view;
    }

    public void setScreenSharing(boolean screenSharing) {
        mScreenSharing = screenSharing;
    }

    public void setMediaProjection(MediaProjection projection) {
        mMediaProjection = projection;
    }

    public synchronized void startRecording(Long chatId, String prefix) {
        if (mRecording) {
            return;
        }
        mRecording = true;
        post(new Runnable() {
            @Override
            public void run() {
                BroadcastListener listener = mListener;
                if (listener != null) {
                    listener.onBroadcastStart();
                }
            }
        });
    }

    public synchronized void stopRecording() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        post(new Runnable() {
            @Override
            public void run() {
                BroadcastListener listener = mListener;
                if (listener != null) {
                    listener.onBroadcastStop();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                BroadcastListener listener = mListener;
                if (listener != null) {
                    listener.onBroadcastComplete();
                }
            }
        });
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    public synchronized void release() {
        mRecording = false;
        mPreview = null;
        mMediaProjection = null;
    }

    public void onHostActivityResumed() {
    }

    public void onHostActivityPaused() {
    }

    public void adjustVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    public void switchRecordMode(int recordMode) {
        mRecordMode = recordMode;
    }

    public void applyFilter(int filter) {
        mFilter = filter;
    }

    public void setCanDownload(boolean canDownload) {
        mCanDownload = canDownload;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    /**
     * No camera to switch.
     */
    public void requestOtherCamera() {
    }

    public boolean isNeedNextStep() {
        return mNextStep;
    }

    public void setNextStep(boolean nextStep) {
        mNextStep = nextStep;
    }

    public void setNeedContinue(boolean needContinue) {
        mNeedContinue = needContinue;
    }

    /**
     * Nothing was recorded into the cache, so there is nothing to delete.
     */
    public void deleteCache() {
    }

    public void deleteTemp() {
    }

    private void post(Runnable runnable) {
        mMain.post(runnable);
    }
}
