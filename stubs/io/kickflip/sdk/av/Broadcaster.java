// Stand-in for the kickflip fork's io.kickflip.sdk.av.Broadcaster (camera/screen HLS encoder and
// its S3 uploader). There is no camera or encoder here, so a recording has no segments; the
// uploader half works as the app relies on it: starting uploads the cover (prefix + chat id +
// ".jpg") and reports its URL, stopping writes the session's playlists (cache/<chat id>/index.m3u8
// and vod.m3u8 beside the output location, empty but valid), uploads them (prefix + chat id +
// "-.m3u8" and "-vod.m3u8"), reports each, the upload progress and completion. URLs are
// "http://" + S3 bucket + "/" + key, as the app builds them. Callbacks come on the main thread.
package io.kickflip.sdk.av;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.garmeren.android.EventBus;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import io.kickflip.sdk.exception.KickflipException;
import io.kickflip.sdk.view.GLCameraEncoderView;

public class Broadcaster {
    public String coverPath;

    private final Context mContext;
    private final SessionConfig mConfig;
    private TransferMgr mTransferMgr;
    private Long mChatId;
    private String mPrefix;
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
        mContext = context.getApplicationContext();
        mConfig = config;
        mTransferMgr = transferMgr;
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
        mChatId = chatId;
        mPrefix = prefix;
        post(new Runnable() {
            @Override
            public void run() {
                BroadcastListener listener = mListener;
                if (listener != null) {
                    listener.onBroadcastStart();
                }
            }
        });
        if (coverPath != null && coverPath.length() > 0) {
            final String coverKey = prefix + chatId + ".jpg";
            upload(coverKey, coverPath, new Runnable() {
                @Override
                public void run() {
                    BroadcastListener listener = mListener;
                    if (listener != null) {
                        listener.onThumbnailUploaded(url(coverKey));
                    }
                }
            });
        }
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
        File dir = new File(new File(mConfig.getOutputLocation()).getParentFile(), String.valueOf(mChatId));
        final File index = new File(dir, "index.m3u8");
        final File vod = new File(dir, "vod.m3u8");
        final String indexKey = mPrefix + mChatId + "-.m3u8";
        final String vodKey = mPrefix + mChatId + "-vod.m3u8";
        try {
            dir.mkdirs();
            writePlaylist(index);
            writePlaylist(vod);
        } catch (IOException e) {
            error(e.getMessage());
            return;
        }
        upload(indexKey, index.getAbsolutePath(), new Runnable() {
            @Override
            public void run() {
                BroadcastListener listener = mListener;
                if (listener != null) {
                    listener.onM3u8Uploaded(url(indexKey));
                }
                upload(vodKey, vod.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        BroadcastListener listener = mListener;
                        if (listener != null) {
                            listener.onM3u8Uploaded(url(vodKey));
                        }
                        listener = mListener;
                        if (listener != null) {
                            listener.onUploadProgress(0, 2);
                        }
                        listener = mListener;
                        if (listener != null) {
                            listener.onBroadcastComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * A playlist of no segments, added to the one being continued (whose end the app took off);
     * the screen's playlists are closed by ScreenRecordService, the camera's here.
     */
    private void writePlaylist(File file) throws IOException {
        boolean continued = file.exists() && file.length() > 0;
        FileWriter out = new FileWriter(file, continued);
        try {
            if (!continued) {
                out.write("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0");
            }
            if (mConfig.getMediaSource() != 1) {
                out.write("\n#EXT-X-ENDLIST");
            }
        } finally {
            out.close();
        }
    }

    private void upload(String key, String path, final Runnable done) {
        if (mTransferMgr == null) {
            mTransferMgr = new TransferMgr(mContext);
        }
        mTransferMgr.upload(key, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String local, String remote) {
                post(done);
            }

            @Override
            public void onFailure(Long id) {
                error("upload failed");
            }
        });
    }

    private void error(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                BroadcastListener listener = mListener;
                if (listener != null) {
                    listener.onBroadcastError(new KickflipException(message));
                }
            }
        });
    }

    private static String url(String key) {
        return "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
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
     * No segment was recorded into the cache, so there is nothing to delete (the playlists stay,
     * for a broadcast that is continued and for ScreenRecordService to close).
     */
    public void deleteCache() {
    }

    public void deleteTemp() {
    }

    private void post(Runnable runnable) {
        mMain.post(runnable);
    }
}
