/*
 * Runs screen-capture broadcasts driven by integer commands in start intents. Command 1 builds
 * either a direct RTMP streaming client or a recording Broadcaster that writes playlist or flv
 * output and uploads it through a TransferMgr; command 2 stops the broadcast, and command 3
 * cancels pending uploads and tears down. While a Broadcaster records, SyncThread counts seconds
 * into totalDuration and reports them through ChatProxy, and any server reply may replace the
 * shared chat field. Stopping is finished by endRecord, which runs only after both the stop flag
 * (set by a delayed handler task) and the upload flag (set by upload progress) are true. Events
 * reach EventBus through the handler, so subscribers receive them on the thread that created the
 * service.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;

import io.kickflip.sdk.av.BroadcastListener;
import io.kickflip.sdk.av.Broadcaster;
import io.kickflip.sdk.av.SessionConfig;
import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.event.ScreenRecordInitializedEvent;
import io.kickflip.sdk.event.UploadProgressEvent;
import io.kickflip.sdk.exception.KickflipException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.lake.librestreaming.client.RESClient2;
import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

public class ScreenRecordService extends Service {
    private static final String TAG = "ScrreenRecordService";

    /**
     * Only read in this class, when a client or Broadcaster is set up, so it must be assigned
     * before command 1 arrives; because it is static, it outlives any one service instance.
     */
    public static MediaProjection mMediaProjection;
    protected Broadcaster mBroadcaster;
    protected TransferMgr mTransferMgr;
    /**
     * Absolute path of the broadcast output in the cache directory; a name ending in "flv" later
     * tells stopBroadcasting to skip finishing the playlists.
     */
    protected String outputLocation;
    private String coverPath;
    private boolean isLive;
    /**
     * Passed to the session config as withLocalFile, so it controls whether the recording is also
     * kept as a local file.
     */
    private boolean canDownload;
    /**
     * Incoming capture size; only its orientation matters, because setup overwrites both values
     * with 360x640 or 640x360.
     */
    private int screenWidth;
    private int screenHeight;
    private boolean screenSharing;

    /**
     * Replaced by the server's copy whenever a ChatProxy reply has ret 1 and a non-null chat, so
     * later requests, upload names and events use the newest data.
     */
    private Chat chat;
    /**
     * Both playlists live under cache/<chat id>/; endRecord appends the end tag to each one that
     * exists and uploads it.
     */
    private File vodFile;
    private File indexFile;
    /**
     * Seconds recorded, static and shared: command 1 resets it to 0, setup may restore it from an
     * existing vod playlist, and SyncThread adds one each second.
     */
    public static int totalDuration;
    private int recordMode;
    private int streamType;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the service;
     * postEvent and the delayed stop task run there.
     */
    private Handler postHandler;
    private SyncThread thread;
    private int thirdStreamPlatform;
    private String mRtmpDomain;
    private String mRtmpReplayDomain;
    private String mRtmpVhost;

    /**
     * Set only for accredit types 9 and 2; when it is present, commands 2 and 3 and onDestroy stop
     * or destroy it.
     */
    private RESClient2 resClient;

    /**
     * stopFlag and uploadedFlag start false, so endRecord does nothing until both a stop and a
     * finished upload have been seen; streamType 0 selects m3u8 output unless command 1 says
     * otherwise.
     */
    public ScreenRecordService() {
        this.canDownload = false;
        this.stopFlag = false;
        this.uploadedFlag = false;
        this.streamType = 0;
        this.postHandler = new Handler();
    }

    /**
     * Announces readiness on EventBus as soon as the service exists, before any command is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getBus().post(new ScreenRecordInitializedEvent());
    }

    /**
     * Dispatches on the "COMMAND" extra. A null intent, or one without that extra, does nothing.
     * isLive and screenSharing are re-read for every command, not only for command 1.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.hasExtra("COMMAND")) {
            final int command = intent.getIntExtra("COMMAND", 0);
            this.isLive = intent.getBooleanExtra("NOTREPALY", false);
            this.screenSharing = intent.getBooleanExtra("screensharing", true);
            if (command == 1) {
                this.screenWidth = intent.getIntExtra("screenWidth", 0);
                this.screenHeight = intent.getIntExtra("screenHeight", 0);
                this.streamType = intent.getIntExtra("STREAM_TYPE", 0);
                this.canDownload = intent.getBooleanExtra("CAN_DOWNLOAD", false);
                if (intent.hasExtra("coverPath")) {
                    this.coverPath = intent.getStringExtra("coverPath");
                }
                this.mRtmpDomain = intent.getStringExtra("RTMP_DOMAIN");
                this.mRtmpVhost = intent.getStringExtra("RTMP_VHOST");
                this.mRtmpReplayDomain = intent.getStringExtra("RTMP_REPLAYDOMAIN");
                // The chat is decoded from the JSON in CHAT_DATA, and its ID keys every server
                // update and upload name that follows.
                this.chat = new Gson().fromJson(intent.getStringExtra("CHAT_DATA"), Chat.class);
                // Resets the shared counter before setup, which may raise it again when an earlier
                // broadcast is resumed.
                this.totalDuration = 0;
                this.recordMode = intent.getIntExtra("RECORD_MODE", 0);
                final int accreditType = intent.getIntExtra("ACCREDIT_TYPE", 1);
                // Accredit types 9 and 2 stream straight to an address made by joining domain and
                // vhost with no separator. Any other type, including the default 1, records
                // through the Broadcaster with upload keys under "flash/<ACCOUNT_ID>/".
                if (accreditType == 9 || accreditType == 2) {
                    this.setupClient(mRtmpDomain + mRtmpVhost);
                } else {
                    this.setup();
                    this.startBroadcasting(this.chat.ID, "flash" + "/" + AppConfiguration.get().ACCOUNT_ID + "/", this.coverPath);
                }
            } else if (command == 2) {
                // On the RES path stopBroadcasting only schedules endRecord, which finds no
                // finished upload and does nothing. The finish event and a null-text progress
                // event are therefore posted here directly.
                this.stopBroadcasting();
                if (resClient != null) {
                    resClient.stopStreaming();
                    postEvent(new FinishBroadcastEvent(this.chat));
                    postEvent(new UploadProgressEvent(this.chat, null));
                }
            } else if (command == 3) {
                // Abandons pending uploads and detaches the listener, so late Broadcaster
                // callbacks no longer post events or call endRecord.
                if (this.mTransferMgr != null) {
                    this.mTransferMgr.finishQueue();
                    this.mTransferMgr.cancelAll(TransferType.UPLOAD);
                }
                if (this.mBroadcaster != null) {
                    this.mBroadcaster.setBroadcastListener(null);
                }
                if (resClient != null)
                    resClient.destroy();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds and starts a RES client with a 360x640 target at 30 fps and a bitrate of 806400 +
     * 56000 = 862400. If prepare returns false, nothing streams, but resClient is still set.
     */
    private void setupClient(final String s) {
        resClient = new RESClient2();
        RESConfig config = RESConfig.obtain();
        config.setFilterMode(1);
        config.setTargetVideoSize(new Size(360, 640));
        config.setBitRate(new Float(806400.0).intValue() + 56000);
        config.setVideoFPS(30);
        config.setRenderingMode(2);
        config.setRtmpAddr(s);
        if (resClient.prepare(config)) {
            // The static projection is handed over after prepare and before streaming starts, so
            // it must already be assigned.
            resClient.setMediaProjection(mMediaProjection);
            resClient.setConnectionListener(new RESConnectionListener() {
                @Override
                public void onOpenConnectionResult(int result) {
                    if (result == 0) {
                        CLog.i(TAG, "server IP = " + resClient.getServerIpAddr());
                    } else {
                        CLog.e(TAG, "startfailed");
                    }
                }

                @Override
                public void onWriteError(int errno) {
                    // Only write error 9 restarts the stream, by stopping and starting the same
                    // client; other error codes are ignored.
                    if (errno == 9) {
                        resClient.stopStreaming();
                        resClient.startStreaming();
                        CLog.e(TAG, "errno==9,restarting");
                    }
                }

                @Override
                public void onCloseConnectionResult(int result) {
                    CLog.e(TAG, "close=" + result);
                }
            });
            resClient.setVideoChangeListener(new RESVideoChangeListener() {
                @Override
                public void onVideoSizeChanged(int width, int height) {
                }
            });
            resClient.startStreaming();
        }
    }

    /**
     * Stops RES streaming, then releases the Broadcaster only when it is no longer recording, so a
     * broadcast still running keeps its resources; finally drops the foreground state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resClient != null) {
            resClient.stopStreaming();
            resClient.destroy();
        }
        if (this.mBroadcaster != null && !this.mBroadcaster.isRecording()) {
            this.mBroadcaster.release();
        }
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepares the Broadcaster path. It needs chat to be set and must run before
     * startBroadcasting, which uses mBroadcaster and mTransferMgr.
     */
    public void setup() {
        this.mTransferMgr = new TransferMgr(this);
        final File directory = FileUtil.getDirectory("cache");
        directory.mkdirs();
        final File file = new File(directory, this.chat.getId().toString());
        this.vodFile = new File(file, "vod.m3u8");
        this.indexFile = new File(file, "index.m3u8");
        // An existing vod playlist means this chat's broadcast is being resumed. Its end tag is
        // removed so new segments can be appended, totalDuration continues from the summed
        // durations, and the server gets the resume point: 125 s gives
        // "#contpos=125#conttime=<millis>".
        if (this.vodFile.exists()) {
            FileUtil.deleteEndListFromVod(this.vodFile);
            this.totalDuration = FileUtil.statisticDurationTimeInM3u8(this.vodFile).intValue();
            final List<NameValue> list = NameValue.list();
            list.add(new NameValue("extrainfo", "#contpos=" + this.totalDuration + "#conttime=" + System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, this.chat.ID, list, new ChatCallback() {
                @Override
                public void callback(final Chat chat, final List<Comment> list) {
                    if (ret == 1 && chat != null) {
                        ScreenRecordService.this.chat = chat;
                    }
                }
            });
        }
        // Stream type 2 writes index.flv and every other type writes index.m3u8, both directly in
        // the cache directory rather than in the chat subdirectory.
        if (this.streamType == 2) {
            this.outputLocation = new File(directory, "index.flv").getAbsolutePath();
        } else {
            this.outputLocation = new File(directory, "index.m3u8").getAbsolutePath();
        }
        // Only the orientation survives: 1080x1920 becomes 360x640, while landscape or square
        // input becomes 640x360.
        if (screenWidth < screenHeight) {
            screenWidth = 360;
            screenHeight = 640;
        } else {
            screenWidth = 640;
            screenHeight = 360;
        }
        final SessionConfig build = new SessionConfig.Builder(this.outputLocation)
                .withVideoBitrate(1000000).withPrivateVisibility(false)
                .withLocalFile(this.canDownload).withFilter(0).withRecordMode(0)
                .withVerticalVideoCorrection(true)
                .withVideoResolution(this.screenWidth, this.screenHeight)
                .withUseAdaptiveBit(true).withRtmpDomain(mRtmpDomain).withRtmpVhost(mRtmpVhost)
                .withMediaSource(1).build();
        // An IOException from building the Broadcaster is caught with no action, leaving
        // mBroadcaster and its listener unset.
        try {
            (this.mBroadcaster = new Broadcaster(this, build, this.mTransferMgr)).setScreenSharing(this.screenSharing);
            this.mBroadcaster.setMediaProjection(ScreenRecordService.mMediaProjection);
            this.mBroadcaster.setBroadcastListener(new BroadcastListener() {
                int mCount;
                int mTotal;

                @Override
                public void onBroadcastStart() {
                }

                @Override
                public void onBroadcastLive(final String s) {
                }

                @Override
                public void onBroadcastStop() {
                }

                @Override
                public void onBroadcastError(final KickflipException ex) {
                }

                @Override
                public void onBroadcastComplete() {
                }

                @Override
                public void onSegmentUpload() {
                }

                @Override
                public void onUploadProgress(final int current, final int total) {
                    // The percentage shows what remains: current 3 of total 10 gives 100 - 30, so
                    // "Uploading: 70%". uploadedFlag is true only when current reaches 0, and
                    // endRecord is tried on every report but acts only once stopFlag is also set.
                    ScreenRecordService.this.postEvent(new UploadProgressEvent(ScreenRecordService.this.chat, "Uploading: " + (100 - current * 100 / total) + "%"));
                    ScreenRecordService.this.uploadedFlag = (current == 0);
                    ScreenRecordService.this.endRecord();
                }

                @Override
                public void onThumbnailUploaded(final String url) {
                    // Stores the uploaded thumbnail URL as the chat's fileurl.
                    final List<NameValue> list = new ArrayList<NameValue>();
                    list.add(new NameValue("fileurl", url));
                    ChatProxy.getInstance().chatApi(null, ScreenRecordService.this.chat.ID, list, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, final List<Comment> list) {
                            if (chat != null && ret == 1) {
                                ScreenRecordService.this.chat = chat;
                            }
                        }
                    });
                }

                @Override
                public void onBitrate(final int bitrate) {
                }

                @Override
                public void onM3u8Uploaded(final String url) {
                    // A URL containing "vod" becomes the pageurl, and the cache is deleted only
                    // after the server replies. The progress event is posted at once, carrying the
                    // chat as it stood before that reply.
                    if (url.contains("vod")) {
                        final List<NameValue> list = new ArrayList<NameValue>();
                        list.add(new NameValue("pageurl", url));
                        list.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, ScreenRecordService.this.chat.ID, list, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, final List<Comment> list) {
                                if (ret == 1 && chat != null) {
                                    ScreenRecordService.this.chat = chat;
                                }
                                ScreenRecordService.this.mBroadcaster.deleteCache();
                            }
                        });
                        ScreenRecordService.this.postEvent(new UploadProgressEvent(ScreenRecordService.this.chat, null));
                    } else {
                        final List<NameValue> list2 = new ArrayList<NameValue>();
                        if (url.startsWith("rtmp://")) {
                            list2.add(new NameValue("pageurl", Util.parseRtmpVhost(url, mRtmpDomain)));
                        } else {
                            list2.add(new NameValue("pageurl", url));
                        }
                        list2.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, ScreenRecordService.this.chat.ID, list2, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, final List<Comment> list) {
                                if (ret == 1 && chat != null) {
                                    ScreenRecordService.this.chat = chat;
                                }
                            }
                        });
                    }
                }
            });
        } catch (IOException ex) {
        }
    }

    public void startBroadcasting(Long chatId, String prefix, final String coverPath) {
        mBroadcaster.coverPath = coverPath;
        mBroadcaster.startRecording(chatId, prefix);
        thread = new SyncThread();
        thread.start();
        if (coverPath != null) {
            this.mTransferMgr.upload("flash" + "/" + AppConfiguration.get().ACCOUNT_ID
                    + "/" + this.chat.ID + ".jpg", coverPath, new TransferUploadListener() {
                @Override
                public void onSuccess(final Long id, final String s, final String s2) {
                    final List<NameValue> list = new ArrayList<NameValue>();
                    list.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + s2));
                    list.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, ScreenRecordService.this.chat.ID, list, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, final List<Comment> list) {
                            if (ret == 1 && chat != null) {
                                ScreenRecordService.this.chat = chat;
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final Long id) {
                }
            });
        }
    }

    public void stopBroadcasting() {
        // FinishBroadcastEvent is posted only if a recording was actually running.
        if (mBroadcaster != null && mBroadcaster.isRecording()) {
            mBroadcaster.stopRecording();
            postEvent(new FinishBroadcastEvent(chat));
        }
        if (thread != null) {
            thread.running = false;
        }
        // Runs 500 ms later on the handler thread and sets stopFlag. For flv output, playlists are
        // skipped and only a null-text progress event is posted. Otherwise endRecord completes
        // only if the last upload report already had current 0.
        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScreenRecordService.this.stopFlag = true;
                if (!TextUtils.isEmpty(ScreenRecordService.this.outputLocation) && ScreenRecordService.this.outputLocation.endsWith("flv")) {
                    ScreenRecordService.this.postEvent(new UploadProgressEvent(ScreenRecordService.this.chat, null));
                } else {
                    ScreenRecordService.this.endRecord();
                }
            }
        }, 500L);
    }

    /**
     * The two gates for endRecord; whichever is set second, by the stop task or by upload
     * progress, triggers completion.
     */
    private boolean stopFlag = false;
    private boolean uploadedFlag = false;

    /**
     * Synchronized, so calls from the upload listener and the handler task run one at a time.
     */
    private synchronized void endRecord() {
        if (stopFlag && uploadedFlag) {
            // The index playlist gets its end tag and is uploaded as "flash/<ACCOUNT_ID>/<chat
            // id>-.m3u8"; the outcome is ignored.
            if (indexFile.exists()) {
                FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", indexFile, true);
                mTransferMgr.upload("flash" + "/" + AppConfiguration.get().ACCOUNT_ID + "/"
                        + this.chat.ID + "-" + ".m3u8", indexFile.getAbsolutePath(), new TransferUploadListener() {

                    @Override
                    public void onSuccess(Long id, String path, String url) {

                    }

                    @Override
                    public void onFailure(Long id) {
                    }
                });
            }
            if (vodFile.exists()) {
                FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", vodFile, true);
                mTransferMgr.upload("flash" + "/" + AppConfiguration.get().ACCOUNT_ID + "/"
                        + this.chat.ID + "-" + "vod.m3u8", vodFile.getAbsolutePath(), new TransferUploadListener() {

                    @Override
                    public void onSuccess(Long id, String path, String url) {
                        final List<NameValue> list = new ArrayList<NameValue>();
                        list.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + url));
                        list.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, ScreenRecordService.this.chat.ID, list, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, final List<Comment> list) {
                                if (ret == 1 && chat != null) {
                                    ScreenRecordService.this.chat = chat;
                                }
                                mBroadcaster.deleteCache();
                                mBroadcaster.deleteTemp();
                                postEvent(new UploadProgressEvent(ScreenRecordService.this.chat, null));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                    }
                });
            }
        }
    }

    /**
     * Hands the event to the handler, so EventBus sees it on the handler's thread whichever thread
     * calls this, such as SyncThread or a transfer callback.
     */
    private void postEvent(final Object obj) {
        postHandler.obtainMessage(0, obj);
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getBus().post(obj);
            }
        });
    }

    /**
     * Counts recording seconds while running is true; the flag is public so stopBroadcasting can
     * clear it. The flag is checked only before each sleep, so one more second may be counted, and
     * reported, after it is cleared.
     */
    public class SyncThread extends Thread {
        public boolean running;

        public SyncThread() {
            this.running = true;
        }

        @Override
        public void run() {
            while (this.running) {
                try {
                    this.sleep(1000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ++ScreenRecordService.this.totalDuration;
                // Report progress to the server every 10 seconds
                if ((ScreenRecordService.this.totalDuration % 10 == 0)) {
                    final List<NameValue> list = new ArrayList<NameValue>();
                    // photoid carries the number of ten-second blocks, so at 30 s it sends 3.
                    list.add(new NameValue("photoid", ScreenRecordService.this.totalDuration / 10));
                    list.add(new NameValue("tmp", System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, ScreenRecordService.this.chat.ID, list, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, final List<Comment> list) {
                            if (ret == 1 && chat != null) {
                                ScreenRecordService.this.chat = chat;
                            }
                        }
                    });
                }
            }
        }
    }
}
