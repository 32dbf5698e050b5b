/*
 * Runs one live recording session from launch to finish. It reads the launch extras and fetches
 * the event, then attaches four fragments: the broadcast preview, the start form, the recording UI
 * and the finish screen. It swaps which of them is shown as the session moves on. Bus events lead
 * to a SyncThread that first creates or reloads the chat on the server. SyncHandler message 0 then
 * joins the IM channel, starts streaming and starts that same thread as a one-second ticker, which
 * syncs with the server and checks free storage. FinishBroadcastEvent stops the ticker, then
 * either hands the chat to ScreenRecordActivity or records the replay URL and shows the finish
 * screen.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.broadcast.YoutubeBroadcaster;
import com.garmeren.android.common.broadcast.BroadcasterProcessCallback;
import com.garmeren.android.common.broadcast.ThirdPartBroadcaster;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.StopBackgroundMusic;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.ChangeMediaSourceEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.plugin.facebook.broadcaster.FacebookBroadcaster;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.kickflip.sdk.av.GlUtil;
import io.kickflip.sdk.event.FinishBroadcastEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state is deliberately mutable: chat is replaced by each successful server callback, and
 * broadcastFragment is rebuilt on rotation, pause, media source change or record mode change. Code
 * that reads chat.ID or postChannel assumes the earlier asynchronous steps have already filled
 * them.
 */
public class HLSRecorderActivity extends DefaultActivity {

    private static final String TAG = "HLSRecorderActivity";

    /**
     * Set only in startBroadcast, when thirdStreamPlatform is 8 or 9. While it is non-null,
     * onManifest and finishBroadcast use the third-party replay URL instead of building one from
     * the RTMP domain.
     */
    private ThirdPartBroadcaster thirdPartBroadcaster;
    /**
     * chatId stays null unless the launch extra is present or a GoLiveEvent sets it.
     * createBroadcastChat uses that null to choose between creating a new chat and continuing an
     * existing one. referenceId defaults to 0 and is only sent when positive.
     */
    private Long eventId, chatId, referenceId;
    /**
     * Comes from the launch extra with a default of 0; any positive value wins over the cashpoint
     * typed in the start form.
     */
    private Integer cashPoints;
    /**
     * Defaults to 0 from the extra and is sent as "room" only when greater than 0.
     */
    private Long roomId;
    /**
     * Filled by the event fetch in onPostCreate. createBroadcastChat and SyncHandler dereference
     * it without a null check, so they rely on that fetch having succeeded.
     */
    private Event postChannel;
    /**
     * The current chat record. Server callbacks overwrite it whenever they return a chat, and
     * several paths read chat.ID directly, so they assume a chat has been created or loaded first.
     */
    private Chat chat;
    /**
     * Created once in onCreate and attached together in onPostCreate; afterwards they are only
     * shown, hidden or removed.
     */
    private MainBroadcastUIFragment uiFragment;
    private BroadcastStartFragment startFragment;
    private BroadcastFinishFragment finishFragment;
    /**
     * Taken from the event in onPostCreate, or from the third-party createSuccess callback. They
     * are copied onto every new BroadcastFragment, because each rebuild starts from an empty
     * fragment.
     */
    private String mRtmpDomain, mRtmpReplayDomain;
    private String mRtmpVhost;

    //max available storage, 50M
    public static final int MAX_USELESS_AVAILABLE_STORAGE = 1024 * 1024 * 50;
    //max available storage, 100M
    public static final int MAX_AVAILABLE_STORAGE = 1024 * 1024 * 100;

    /**
     * Receives callbacks from whichever BroadcastFragment is current, and pushes thumbnail and
     * playlist URLs into the chat record on the server.
     */
    private class OnBroadcastListener implements BroadcastFragment.OnBroadcastListener {

        @Override
        public void onThumbnail(String filePath) {
            // The thumbnail path is kept as originalCover so onManifest can send it again in audio
            // mode. If a chat already exists, it is also sent right away as fileurl.
            CLog.i(TAG, "缩略图生成完成 ： " + filePath);
            originalCover = filePath;
            List<NameValue> nvs = new ArrayList<>();
            nvs.add(new NameValue("fileurl", filePath));
            if (chat != null) {
                ChatProxy.getInstance().chatApi(null, chat.ID, nvs, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        // The callback parameter shadows the activity field, so the field has to
                        // be assigned through HLSRecorderActivity.this; the field is replaced only
                        // when the result reports ret 1.
                        if (chat != null && ret == 1) {
                            HLSRecorderActivity.this.chat = chat;
                        }
                    }
                });
            }
        }

        @Override
        public void onSegment() {

        }


        @Override
        public void exeContinue() {

        }

        /**
         * nextStep 1 means a switch to screen recording is under way. In that case nothing is
         * posted to the server, and a URL containing "vod" only tells the fragment its upload is
         * complete.
         */
        @Override
        public void onManifest(final String pageUrl) {
            if (nextStep == 1) {
                if (pageUrl.contains("vod")) {
                    CLog.i(TAG, "不处理vod url，跳转到录屏");


                    broadcastFragment.uploadComplete();
                }
            } else {
                // If the URL matches the chat's current PageUrl, the update is skipped, so
                // repeated manifests cause no extra requests.
                if (pageUrl != null && chat != null && pageUrl.equals(chat.PageUrl)) {
                    return;
                }
                CLog.i(TAG, "直播文件上传成功 ： " + pageUrl);
                List<NameValue> nvs = new ArrayList<>();
                // RTMP URLs are never stored as they are. A third-party stream stores its replay
                // domain, and an own stream stores the URL rewritten by Util.parseRtmpVhost using
                // mRtmpDomain.
                if (pageUrl.startsWith("rtmp://")) {
                    if (thirdPartBroadcaster != null) {
                        nvs.add(new NameValue("pageurl", mRtmpReplayDomain));
                    } else {
                        nvs.add(new NameValue("pageurl", Util.parseRtmpVhost(pageUrl, mRtmpDomain)));
                    }
                } else {
                    nvs.add(new NameValue("pageurl", pageUrl));
                }
                // A fresh millisecond timestamp goes out as tmp, as in every other chat request in
                // this class.
                nvs.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                // recordMode 1 is the mode tagged "#audio" in createBroadcastChat. It resends the
                // cover path, or an empty string if no thumbnail has arrived yet.
                if (recordMode == 1) {
                    nvs.add(new NameValue("fileurl", TextUtils.isEmpty(originalCover) ? "" : originalCover));
                }

                if ("poollive".equals(AppConfiguration.get().APP)) {
                    if (pageUrl.startsWith("rtmp://")) {
                        nvs.add(new NameValue("subtype", "21"));
                    } else if (pageUrl.endsWith("-.m3u8")) {
                        nvs.add(new NameValue("subtype", "21"));
                    } else if (pageUrl.endsWith("-vod.m3u8")) {
                        nvs.add(new NameValue("subtype", "22"));
                    }
                }
                // This reads chat.ID, so a chat must exist. Once the server answers, a vod URL
                // marks the fragment's upload complete whatever the result.
                ChatProxy.getInstance().chatApi(null, chat.ID, nvs, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                        }
                        if (pageUrl.contains("vod")) {
                            broadcastFragment.uploadComplete();
                        }
                    }
                });
            }
        }
    }

    /**
     * Extra keys shared by the launch helpers below and by onCreate.
     */
    public static final String INTENT_EXTRA_EVENT_ID = "EVENT_ID";
    public static final String INTENT_EXTRA_ROOM_ID = "ROOM_ID";
    public static final String INTENT_EXTRA_CHAT_ID = "CHAT_ID";
    public static final String INTENT_EXTRA_CASHPOINTS = "CASHPOINTS";
    public static final String INTENT_EXTRA_REFERENCE_ID = "REFERENCE_ID";
    public static final String INTENT_EXTRA_RECORD_MODE = "RECORD_MODE";


    /**
     * Starts without a chat id, so the session creates a new chat.
     */
    public static void goActivity(Context context, Long eventId, Long roomId, int recorder_mode) {
        goActivity(context, eventId, roomId, recorder_mode, null);
    }

    /**
     * Shows a toast and does nothing if the CPU architecture check fails. FLAG_ACTIVITY_NEW_TASK
     * lets a non-Activity context start the screen.
     */
    public static void goActivity(Context context, Long eventId, Long roomId, int recorder_mode, Long chatId) {

        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_EXTRA_EVENT_ID, eventId);
        intent.putExtra(INTENT_EXTRA_ROOM_ID, roomId);
        intent.putExtra(INTENT_EXTRA_RECORD_MODE, recorder_mode);
        if (chatId != null) {
            intent.putExtra(INTENT_EXTRA_CHAT_ID, chatId);
        }
        context.startActivity(intent);
    }


    /**
     * Answer launch: it carries referenceId and cashPoints, has no room or chat id, and unlike
     * goActivity adds no NEW_TASK flag.
     */
    public static void goActivityForAnswer(Context context, Long eventId, Long referenceId, int cashPoints, int recorder_mode) {

        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.putExtra(INTENT_EXTRA_EVENT_ID, eventId);
        intent.putExtra(INTENT_EXTRA_REFERENCE_ID, referenceId);
        intent.putExtra(INTENT_EXTRA_CASHPOINTS, cashPoints);
        intent.putExtra(INTENT_EXTRA_RECORD_MODE, recorder_mode);
        context.startActivity(intent);
    }

    /**
     * Holds the start form's choices. createBroadcastChat dereferences it, so it must be set
     * before a new chat is created.
     */
    private StartBroadcastEvent startEvent;

    /**
     * Created in onCreate on the main thread, so its messages are handled there. This is how
     * background callbacks reach the fragments.
     */
    private SyncHandler startHandler;

    /**
     * Local path of the generated thumbnail; stays null until onThumbnail runs.
     */
    private String originalCover;
    /**
     * Set in onPostCreate: 2 for RTMP and 0 otherwise. It chooses the upload path prefix in
     * restartRecord and the replay URL in finishBroadcast.
     */
    private int mStreamType;
    /**
     * onCreate moves any value of 8 or more into thirdStreamPlatform and resets this to 0.
     * startBroadcastReal may replace it with the form's mode.
     */
    public int recordMode;
    /**
     * 0 means the app's own stream. startBroadcast maps 8 and 9 to the YouTube and Facebook
     * broadcasters, and onPostCreate treats 1 as RTMP with empty domains.
     */
    private int thirdStreamPlatform = 0;

    /**
     * Rebuilt many times, but always with the same onBroadcastListener, so manifest and thumbnail
     * handling survive each rebuild.
     */
    private BroadcastFragment broadcastFragment;
    private Fragment currentFragment;
    private BroadcastFragment.OnBroadcastListener onBroadcastListener;

    private View fullscreenBtn;

    /**
     * canDownload is carried over between rebuilt fragments. preRollPos comes from GoLiveEvent and
     * is reported only for audio continuations.
     */
    private boolean canDownload = false;
    private int preRollPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtil.hideSystemStatusBar(this);

        // Registering makes the @Subscribe methods below receive bus events; onDestroy
        // unregisters.
        EventBus.getBus().register(this);

        // Keeps the display on for the whole session, so the device does not sleep mid-stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_hlsrecorder);

        startHandler = new SyncHandler();

        onBroadcastListener = new OnBroadcastListener();

        // Each extra defaults to 0. chatId is read only when its extra is present, so a null
        // chatId still means there is no chat to continue.
        eventId = getIntent().getLongExtra(INTENT_EXTRA_EVENT_ID, 0l);
        roomId = getIntent().getLongExtra(INTENT_EXTRA_ROOM_ID, 0l);
        if (getIntent().hasExtra(INTENT_EXTRA_CHAT_ID)) {
            chatId = getIntent().getLongExtra(INTENT_EXTRA_CHAT_ID, 0l);
        }

        referenceId = getIntent().getLongExtra(INTENT_EXTRA_REFERENCE_ID, 0l);
        cashPoints = getIntent().getIntExtra(INTENT_EXTRA_CASHPOINTS, 0);
        recordMode = getIntent().getIntExtra(INTENT_EXTRA_RECORD_MODE, 0);

        //当为第三方推流时
        if (recordMode >= 8) {
            // Values of 8 or more are third-party platforms. For example, 9 gives
            // thirdStreamPlatform 9 and recordMode 0.
            thirdStreamPlatform = recordMode;
            recordMode = 0;
        }

        /**
         * 不同的类型 创建的 fragment 不一样
         */
        broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, 0, recordMode, canDownload, onBroadcastListener);
        // None of these is attached yet; onPostCreate adds them once the event has loaded.
        startFragment = BroadcastStartFragment.getInstance(recordMode, true, eventId);
        finishFragment = BroadcastFinishFragment.newInstance();
        uiFragment = new MainBroadcastUIFragment();
        // Tracks the visible UI fragment. onDestroy checks whether it is still the start form, and
        // onConfigurationChanged checks whether it is the finish screen.
        currentFragment = startFragment;

        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        // Undoes needFullscreen: the button hides itself and the recording UI is shown again.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenBtn.setVisibility(View.GONE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(uiFragment);
                transaction.commit();
            }
        });

    }

    /**
     * Set from the start form in startBroadcastReal and sent as the chat title in
     * createBroadcastChat.
     */
    private String title;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * When recording, the stream is restarted on a new fragment through restartRecord. Otherwise
     * the idle preview is released and rebuilt for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CLog.i(TAG, "Change orietion");
        // instanceof is false for null, so this hides the fullscreen button only on the finish
        // screen.
        if (currentFragment != null && currentFragment instanceof BroadcastFinishFragment) {
            fullscreenBtn.setVisibility(View.GONE);
        }

        if (broadcastFragment != null) {
            if (broadcastFragment.isRecording()) {
                restartRecord(0, null);
            } else {
                CLog.i(TAG, "当屏幕旋转   如果未开始录制   直接启动新的预览");
                broadcastFragment.onPause();
                broadcastFragment.releaseBroadcaster();

                // The arguments are read from the old fragment before the field is reassigned, so
                // filter, record mode and download flag carry over.
                broadcastFragment = BroadcastFragment.newInstance(
                        thirdStreamPlatform == 0, broadcastFragment.getFilter(),
                        broadcastFragment.getRecordMode(), broadcastFragment.canDownload(), onBroadcastListener);
                broadcastFragment.setStreamType(mStreamType);
                broadcastFragment.setRtmpDomain(mRtmpDomain);
                broadcastFragment.setRtmpVhost(mRtmpVhost);
                getSupportFragmentManager().beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
            }
        }
    }

    /**
     * Taken from the outgoing fragment and passed to the new one in restartRecord, so pending
     * transfers continue on the rebuilt fragment.
     */
    private TransferMgr transferMgr;

    /**
     * for audio recording and camera recording
     */
    protected void restartRecord(int mediaSource, Intent data) {
        if (broadcastFragment != null) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            broadcastFragment.onPause();
            transferMgr = broadcastFragment.getTransferMgr();
        }
        if (mediaSource == 0) {
            broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, filter, recordMode, canDownload, onBroadcastListener, transferMgr);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
        // Polls once a second, at most three times. For example, if the fragment is ready at the
        // second check, streaming resumes after about 2 s. If it is never ready, the loop ends
        // without starting a stream.
        Thread mythread = new Thread() {
            @Override
            public void run() {
                int retry = 3;
                while (retry > 0 && this.isAlive()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (!this.isAlive()) {
                        break;
                    }
                    if (broadcastFragment.isReady()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                broadcastFragment.setNeedContinue();
                                // RTMP (type 2) passes no path prefix, and other types upload
                                // under "flash/<ACCOUNT_ID>/". Both need chat to be set already.
                                if (mStreamType == 2) {
                                    broadcastFragment.startBroadcasting(chat.ID, null, null);
                                } else {
                                    broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", null);
                                }
                            }
                        });
                        break;
                    }
                    retry--;
                }
            }
        };
        mythread.start();
    }

    /**
     * Fetches the event asynchronously. On success it configures the stream type and domains,
     * hands the event to the fragments, then attaches all four fragments on the UI thread. Nothing
     * is attached if the fetch fails.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    postChannel = event;
                    // Platform 1 forces RTMP with empty domains and leaves mRtmpReplayDomain
                    // unchanged.
                    if (thirdStreamPlatform == 1) {
                        mStreamType = 2;
                        mRtmpDomain = "";
                        mRtmpVhost = "";
                    } else {
                        mStreamType = postChannel.useRtmp() ? 2 : 0;
                        mRtmpDomain = postChannel.getRtmpDomain();
                        mRtmpVhost = postChannel.getRtmpVhost();
                        mRtmpReplayDomain = postChannel.getRtmpReplayDomain();
                    }
                    broadcastFragment.setStreamType(mStreamType);
                    broadcastFragment.setRtmpDomain(mRtmpDomain);
                    broadcastFragment.setRtmpVhost(mRtmpVhost);
                    startFragment.setPostChannel(postChannel);
                    uiFragment.setData(event, null);
                    finishFragment.setChannel(event);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().commit();
                            // A missing or non-positive chatId shows the start form. Otherwise the
                            // form stays hidden and the stored chat is continued.
                            if (chatId == null || chatId <= 0) {
                                // commitAllowingStateLoss is used because this runs after an
                                // asynchronous fetch, possibly after the state has been saved,
                                // where commit() would throw IllegalStateException.
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                                        .add(R.id.recorder_ui_layout, startFragment, "start")
                                        .add(R.id.recorder_ui_layout, uiFragment, "recording")
                                        .add(R.id.recorder_ui_layout, finishFragment, "finish")
                                        .show(broadcastFragment)
                                        .hide(finishFragment)
                                        .hide(uiFragment)
                                        .show(startFragment).commitAllowingStateLoss();
                            } else {
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.recorder_view_layout, broadcastFragment, "broadcast")
                                        .add(R.id.recorder_ui_layout, startFragment, "start")
                                        .add(R.id.recorder_ui_layout, uiFragment, "recording")
                                        .add(R.id.recorder_ui_layout, finishFragment, "finish")
                                        .show(broadcastFragment)
                                        .hide(finishFragment)
                                        .hide(uiFragment)
                                        .hide(startFragment).commitAllowingStateLoss();
                                // Loads the existing chat 500 ms later through the delayed Handler
                                // in SyncThread.begin.
                                thread = new SyncThread(500);
                                thread.begin();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * broadcastFragment is null only after onPause removed it mid-recording, so resuming rebuilds
     * it and restarts the stream.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (broadcastFragment == null) {
            restartRecord(0, null);
        }

    }

    private int filter;

    /**
     * While recording, it stops the stream, saves the fragment's settings and transfer manager,
     * removes the fragment and clears the field, so that onResume rebuilds it. When idle, the
     * preview fragment is kept.
     */
    @Override
    public void onPause() {
        if (broadcastFragment != null && broadcastFragment.isRecording()) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            transferMgr = broadcastFragment.getTransferMgr();
            super.onPause();
            getSupportFragmentManager().beginTransaction().remove(broadcastFragment).commit();
            broadcastFragment = null;
        } else {
            super.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing runing stops the ticker loop and cancels a pending delayed createBroadcastChat.
        if (thread != null) {
            thread.runing = false;
            thread = null;
        }
        if (chat != null) {
            // Tells listeners about the final chat state.
            EventBus.getBus().post(new ChatChangedEvent(2, chat));
        }
        // If the start form is still current, no chat was started here, so CreateAnswerChatEvent
        // is posted with null.
        if (currentFragment instanceof BroadcastStartFragment) {
            EventBus.getBus().post(new CreateAnswerChatEvent(null));
        }
        EventBus.getBus().unregister(this);

        // Leaves the IM channel joined in SyncHandler message 0.
        com.garmeren.android.service.IMService.partChannel(this);

        chat = null;
        transferMgr = null;
        super.onDestroy();
    }

    /**
     * Does not call super, so Back never closes the activity directly. It stops background music
     * and stops the broadcast.
     */
    @Override
    public void onBackPressed() {
        EventBus.getBus().post(new StopBackgroundMusic());
        broadcastFragment.stopBroadcasting();
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent event) {
        // Compared against this activity's hashCode, so only the instance that owns the button
        // reacts.
        if (event.hashId == this.hashCode()) {
            onBackPressed();
        }
    }

    /**
     * Has an effect only after the start form was submitted. The flag is read again by
     * createBroadcastChat and every syncToServer call.
     */
    @Subscribe
    public void whenSwitchGpsOnOff(SwitchGPSEvent event) {
        if (startEvent != null) {
            startEvent.withLocation = event.isOn;
        }
    }

    /**
     * Returned by thirdPartBroadcaster.init; stays null for the app's own streams.
     */
    private LoginProxy loginProxy;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded. The two fixed request codes go to the login proxy
        // alone and stop there.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9001) {
                if (loginProxy != null) {
                    loginProxy.onActivityResult(requestCode, resultCode, data);
                }
                return;
            }

            if (requestCode == 64206) {
                if (loginProxy != null) {
                    loginProxy.onActivityResult(requestCode, resultCode, data);
                }
                return;
            }

            // Any other result goes to both the visible UI fragment and the broadcast fragment.
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (broadcastFragment != null) {
                broadcastFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Has two roles. begin() runs createBroadcastChat, either at once or after a delay on a
     * Handler. SyncHandler message 0 later calls start(), and run() becomes the one-second ticker.
     * A Thread can start only once, so each session step builds a new SyncThread.
     */
    public class SyncThread extends Thread {

        /**
         * Cleared by onDestroy and finishBroadcast; both the ticker loop and the delayed Handler
         * check it.
         */
        boolean runing = true;

        long delay = 0;

        SyncThread(long dalay) {
            this.delay = dalay;
        }

        void begin() {
            if (delay > 0) {
                // The Handler is bound to the looper of the thread that calls begin(). It checks
                // runing when it fires, so a teardown within the delay skips chat creation.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (runing) {
                            createBroadcastChat();
                        }
                    }
                };
                handler.sendEmptyMessageDelayed(0, delay);
            } else {
                createBroadcastChat();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {

            // Each pass adds one second to totalDuration. Every 10 s it syncs; every 4 s, while IM
            // is disconnected, it fetches comments; every 30 s it checks storage. For example, at
            // 60 s it syncs with photoid 6, fetches "-15" if IM is down, and checks free space.
            while (runing) {
                try {
                    sleep(1000L);
                    totalDuration++;
                    refreshRecordTime();
                    if (totalDuration % 10 == 0) {
                        syncToServer(false);
                    }
                    if (!com.garmeren.android.service.IMService.isConnected() && totalDuration % 4 == 0) {
                        syncToServer(true);
                    }
                    if (totalDuration % 30 == 0 && startHandler != null) {
                        long availSpace = SystemUtil.getAvailableStorage();
                        // Below 50 MB, message 2 stops the broadcast; between 50 and 100 MB,
                        // message 1 only warns. Exactly 50 MB triggers neither.
                        if (availSpace < MAX_USELESS_AVAILABLE_STORAGE) {
                            startHandler.sendEmptyMessage(2);
                        } else if (availSpace > MAX_USELESS_AVAILABLE_STORAGE && availSpace < MAX_AVAILABLE_STORAGE) {
                            startHandler.sendEmptyMessage(1);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * With no chatId, it creates a new chat from the start form. Otherwise it loads the
         * existing chat and continues its playlist. Both paths end by sending SyncHandler message
         * 0 on success.
         */
        void createBroadcastChat() {
            if (chatId == null) {
                List<NameValue> nvs = new ArrayList<>();
                nvs.add(new NameValue("title", title));
                nvs.add(new NameValue("type", 14));
                // "0" allows comments and "1" disables them.
                nvs.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
                if (startEvent.withLocation) {
                    // Events with geoCity transfer info use the configured offset geo string;
                    // otherwise the device's lat,lng is sent. With location off, "0,0" is sent.
                    if (postChannel.hasTransferInfo("geoCity")) {
                        nvs.add(new NameValue("geocode", AppConfiguration.get().offsetGeo));
                    } else {
                        nvs.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                    }
                } else {
                    nvs.add(new NameValue("geocode", "0,0"));
                }

                if (roomId != null && roomId > 0) {
                    nvs.add(new NameValue("room", roomId));
                }

                // Builds space-separated #tags. For example, audio mode with passcode 1234 gives
                // "#audio #passcode=1234 #allowcallin=0 #callaccountid=0". The two call tags are
                // always appended, so extrainfo is always sent.
                String publicInfo = "";
                if (recordMode == 1) {
                    publicInfo += "#audio";
                }

                if (!TextUtils.isEmpty(startEvent.shopUrl)) {
                    publicInfo += (!TextUtils.isEmpty(publicInfo) ? " " : "") + "#shopurl=" + startEvent.shopUrl;
                }

                if (!TextUtils.isEmpty(startEvent.passcode)) {
                    publicInfo += (!TextUtils.isEmpty(publicInfo) ? " " : "") + "#passcode=" + startEvent.passcode;
                }
                int allowCallin = 0;
                publicInfo += (!TextUtils.isEmpty(publicInfo) ? " " : "") + "#allowcallin=" + allowCallin;
                int callAccountId = 0;
                publicInfo += (!TextUtils.isEmpty(publicInfo) ? " " : "") + "#callaccountid=" + callAccountId;

                if (!TextUtils.isEmpty(publicInfo)) {
                    nvs.add(new NameValue("extrainfo", publicInfo));
                }

                if (!TextUtils.isEmpty(startEvent.content)) {
                    nvs.add(new NameValue("message", startEvent.content));
                }

                // referenceId defaults to 0, so only answer launches send it.
                if (referenceId > 0) {
                    nvs.add(new NameValue("referenceid", referenceId));
                }

                // A launch value above 0 takes precedence over the cashpoint entered in the form.
                if (cashPoints > 0) {
                    nvs.add(new NameValue("cashpoints", cashPoints));
                } else {
                    if (!TextUtils.isEmpty(startEvent.cashpoint)) {
                        nvs.add(new NameValue("cashpoints", startEvent.cashpoint));
                    }
                }

                // Private chats send "11" and public ones "12".
                nvs.add(new NameValue("pf", startEvent.isPrivate ? "11" : "12"));
                nvs.add(new NameValue("tmp", System.currentTimeMillis()));
                // Passing the eventId with no chat id creates a chat. On success, the chat is
                // stored and startHandler gets 0 unless startEvent.filter is -1.
                ChatProxy.getInstance().chatApi(eventId, null, nvs, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            startHandler.sendEmptyMessage(startEvent.filter == -1 ? 3 : 0);
                        }
                    }
                });
            } else {
                // Continuation: every "vod" is removed from PageUrl to get the index playlist. For
                // example, ".../42-vod.m3u8" becomes ".../42-.m3u8". Both playlists are cached
                // under cache/<chatId>.
                ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            String indexUrl = chat.PageUrl.replaceAll("vod", "");
                            String vodUrl = chat.PageUrl;
                            File cacheDir = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                            cacheDir.mkdirs();
                            File indexFile = new File(cacheDir, "index.m3u8");
                            File vodFile = new File(cacheDir, "vod.m3u8");
                            downloadM3u8(indexUrl, vodUrl, indexFile, vodFile);


                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HLSRecorderActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Works on a background thread. Each playlist is downloaded only if not cached; a cached
         * vod playlist goes through FileUtil.deleteEndListFromVod instead. The timer is then
         * restarted from the playlist's total duration, and message 0 resumes streaming. Any
         * exception shows a toast and nothing starts.
         */
        private void downloadM3u8(final String indexUrl, final String vodUrl, final File indexFile, final File vodFile) {
            Thread thrd = new Thread() {
                @Override
                public void run() {
                    try {
                        if (!indexFile.exists()) {
                            FileUtil.download(indexUrl, indexFile.getAbsolutePath());
                        }
                        if (!vodFile.exists()) {
                            FileUtil.download(vodUrl, vodFile.getAbsolutePath());
                        } else {
                            FileUtil.deleteEndListFromVod(vodFile);
                        }

                        // The playlist's real length is used, so the ticker and the photoid values
                        // continue from where the recording stopped.
                        totalDuration = FileUtil.statisticDurationTimeInM3u8(vodFile).intValue(); //m3u8实际时长
                        final List<NameValue> nvs = NameValue.list();
                        String publicInfo = "";
                        if (recordMode == 1) {
                            // Each tag here starts with a space. For example, an audio
                            // continuation at 120 s with preroll 5 gives " #audio #prerollpos=5
                            // #contpos=120 #conttime=<millis>".
                            publicInfo += " #audio";
                            if (preRollPos > 0) {
                                publicInfo += " #prerollpos=" + preRollPos;
                            }
                        }
                        publicInfo += " #contpos=" + totalDuration;
                        publicInfo += " #conttime=" + System.currentTimeMillis();
                        nvs.add(new NameValue("extrainfo", publicInfo));
                        ChatProxy.getInstance().chatApi(null, chat.ID, nvs, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                if (ret == 1) {
                                    HLSRecorderActivity.this.chat = chat;
                                }
                            }
                        });
                        // Sent without waiting for the extrainfo update, so streaming starts even
                        // if that request fails.
                        startHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HLSRecorderActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };

            thrd.start();

        }

        /**
         * Runs on the ticker thread. For example, it passes 10 s as (10, 3) because 10/4+1 = 3 in
         * integer division.
         */
        public void refreshRecordTime() {
            uiFragment.refreshTime(totalDuration, totalDuration / 4 + 1);
        }

        /**
         * A fetch sends photoid as the string "-" + duration/4, so 12 s gives "-3". A plain sync
         * sends duration/10, so 30 s gives 3. Only a fetch passes the returned comments to the UI,
         * and nothing is sent while chat is null.
         */
        public void syncToServer(final boolean isFetch) {
            final List<NameValue> nvs = new ArrayList<>();
            if (isFetch) {
                nvs.add(new NameValue("photoid", "-" + (totalDuration / 4)));
            } else {
                nvs.add(new NameValue("photoid", totalDuration / 10));
            }
            if (startEvent != null && startEvent.withLocation) {
                nvs.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            } else {
                nvs.add(new NameValue("geocode", "0,0"));
            }
            nvs.add(new NameValue("tmp", System.currentTimeMillis()));
            if (chat != null) {
                ChatProxy.getInstance().chatApi(null, chat.ID, nvs, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            if (isFetch) {
                                uiFragment.refreshData(chat, comments);
                            } else {
                                uiFragment.refreshData(chat, null);
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Takes the chat id from the event, so a non-null id continues that chat. Shows the recording
     * UI and loads the chat 500 ms later.
     */
    @Subscribe
    public void startBroadcast(GoLiveEvent event) {
        chatId = event.chatId;
        preRollPos = event.prerollpos;

        getSupportFragmentManager().beginTransaction().show(uiFragment).commitAllowingStateLoss();
        thread = new SyncThread(500);
        thread.begin();
    }

    private SyncThread thread;
    private int totalDuration = 0;

    /**
     * Third-party platforms first run the broadcaster's own setup, and startBroadcastReal is
     * called only once createSuccess supplies the RTMP domains. Own streams start immediately.
     */
    @Subscribe
    public void startBroadcast(final StartBroadcastEvent event) {
        this.startEvent = event;
        if (thirdStreamPlatform == 8) {
            thirdPartBroadcaster = new YoutubeBroadcaster();
        } else if (thirdStreamPlatform == 9) {
            thirdPartBroadcaster = new FacebookBroadcaster();
        }

        if (thirdPartBroadcaster != null) {
            loginProxy = thirdPartBroadcaster.init(this, new BroadcasterProcessCallback() {
                @Override
                public void shouldCreate() {
                    thirdPartBroadcaster.work(event.title);
                }

                @Override
                public void statusMessage(final String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty message dismisses the progress display; any other text
                            // shows it.
                            if (TextUtils.isEmpty(msg)) {
                                dismissProgressMsg();
                            } else {
                                showProgressMsg(msg);
                            }
                        }
                    });
                }

                @Override
                public void createSuccess(String rtmpDomain, String mRtmpVhost, String replayDomain) {
                    HLSRecorderActivity.this.mRtmpDomain = rtmpDomain;
                    HLSRecorderActivity.this.mRtmpVhost = mRtmpVhost;
                    HLSRecorderActivity.this.mRtmpReplayDomain = replayDomain;
                    // The domains go onto the current fragment before the start, because its RTMP
                    // target is needed when streaming begins.
                    broadcastFragment.setRtmpDomain(HLSRecorderActivity.this.mRtmpDomain);
                    broadcastFragment.setRtmpVhost(HLSRecorderActivity.this.mRtmpVhost);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startBroadcastReal(event);
                        }
                    });
                }
            });
        } else {
            startBroadcastReal(event);
        }
    }

    /**
     * Arms the preview player's completion reset, passes the form's choices to the fragments, and
     * rebuilds the broadcast fragment if the record mode changed. It then creates the chat
     * immediately through a zero-delay SyncThread.
     */
    private void startBroadcastReal(StartBroadcastEvent event) {
        //只针对预览播放事件监听
        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
            GlUtil.playerList.get(0).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the first preview player finishes, the player is reset and filter 0 is
                    // reapplied through the bus.
                    GlUtil.resetPlayer(2);
                    EventBus.getBus().post(new ChangeFilterEvent(0));
                }
            });

        }

        title = startEvent.title;
        finishFragment.setLive(event.isLive);
        uiFragment.setParams(startEvent.withLocation, startEvent.canComment, startEvent.filter, startEvent.recordMode);

        // recordMode is updated before the rebuild, and the rebuild reads the filter from the old
        // fragment before replacing it.
        if (recordMode != event.recordMode) {
            recordMode = event.recordMode;
            broadcastFragment.onPause();
            broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, broadcastFragment.getFilter(), event.recordMode, event.canDownload, onBroadcastListener);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
            getSupportFragmentManager().beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
        } else {
            broadcastFragment.setMediaType(event.filter, event.recordMode, event.canDownload);
        }
        // A quality of 0 or less keeps the fragment's current bitrate.
        if (event.quality > 0) {
            broadcastFragment.resetBitrate(event.quality);
        }
        // For "poollive" only, the soft keyboard left by the start form is hidden and landscape is
        // forced.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        startThread();
    }

    private void startThread() {
        thread = new SyncThread(0);
        thread.begin();
    }

    /**
     * Stops the ticker, then either hands off to screen recording or records where the replay can
     * be found before showing the finish screen.
     */
    @Subscribe
    public void finishBroadcast(FinishBroadcastEvent event) {
        if (thread != null) {
            thread.runing = false;
        }
        // nextStep 1 comes from changeMediaSource. The chat goes to ScreenRecordActivity as JSON
        // and this activity closes.
        if (nextStep == 1) {
            Intent intent = new Intent(this, ScreenRecordActivity.class);
            intent.putExtra("CHAT_DATA", new Gson().toJson(chat));
            startActivity(intent);
            finish();
        } else {
            if (!TextUtils.isEmpty(mRtmpReplayDomain)) {
                List<NameValue> nvs = new ArrayList<>();
                // Third-party streams store the broadcaster's replay URL and run complete() on a
                // separate thread.
                if (thirdPartBroadcaster != null) {
                    nvs.add(new NameValue("pageurl", thirdPartBroadcaster.getReplayUrl()));
                    Thread thrd = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            thirdPartBroadcaster.complete();
                        }
                    });
                    thrd.start();
                    upDataChat(nvs);
                    return;
                }
                // For chat 42, an own stream stores ".../garmeren1000/42-vod.m3u8" under the
                // replay domain. The "poollive" app uses "poollive1000" and subtype 22 instead.
                // Other stream types store no URL.
                if (mStreamType == 0) {
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        nvs.add(new NameValue("subtype", "22"));
                        nvs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/poollive1000/" + chat.getId() + "-vod.m3u8"));
                    } else {
                        nvs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
                    }
                    upDataChat(nvs);
                } else if (mStreamType == 2) {
                    nvs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
                    upDataChat(nvs);
                } else {
                    ChangeChatListData();
                }
            } else {
                ChangeChatListData();
            }
        }
    }

    /**
     * Only a ret of 1 moves on to the finish screen, so after a failed update the recording UI
     * stays. The returned chat is not stored.
     */
    private void upDataChat(List<NameValue> nvs) {
        ChatProxy.getInstance().chatApi(null, chat.getId(), nvs, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChangeChatListData();
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the recording UI rather than hiding it, makes the finish screen current and posts
     * the finished entry.
     */
    private void ChangeChatListData() {
        finishFragment.setChat(chat);
        fullscreenBtn.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().remove(uiFragment).show(finishFragment).commit();
        currentFragment = finishFragment;
        EventBus.getBus().post(new EntryChangedEvent(eventId, chat));
    }

    /**
     * 0 is the normal flow and 1 means the session is switching to screen recording. onManifest
     * and finishBroadcast read it.
     */
    private int nextStep = 0;

    @Subscribe
    public void changeCameraLens(ChangeCameraLensEvent event) {
        broadcastFragment.changeCameraLens();
    }

    @Subscribe
    public void changeMediaSource(ChangeMediaSourceEvent event) {
        // Selecting the current source is ignored.
        if (event.mMediaSource == broadcastFragment.getMediaSource()) {
            return;
        }
        // Source 0 rebuilds the camera fragment and resumes streaming. Source 1 sets nextStep and
        // stops the stream, so finishBroadcast later opens ScreenRecordActivity.
        if (event.mMediaSource == 0) {
            restartRecord(event.mMediaSource, null);
        } else if (event.mMediaSource == 1) {
            nextStep = event.mMediaSource;
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
        }
    }

    @Subscribe
    public void changeCameraFilter(ChangeFilterEvent event) {
        broadcastFragment.applyFilter(event.cameraFilter);
    }

    @Subscribe
    public void switchMuteMode(SwitchMuteEvent event) {
        broadcastFragment.setMute(event.muteFlag);
    }

    /**
     * Fullscreen hides the recording UI and shows the restore button; leaving fullscreen reverses
     * both.
     */
    @Subscribe
    public void needFullscreen(OpenFullScreenEvent event) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (event.need) {
            fullscreenBtn.setVisibility(View.VISIBLE);
            transaction.hide(uiFragment);
        } else {
            fullscreenBtn.setVisibility(View.GONE);
            transaction.show(uiFragment);
        }
        transaction.commit();
    }

    /**
     * Handles messages on the main thread. 0 starts or resumes streaming, 1 warns about low
     * storage, and 2 stops the broadcast and shows a dialog.
     */
    private class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Joins the IM channel named "#CYBLIVE" plus the chat id; onDestroy leaves it
                // again.
                com.garmeren.android.service.IMService.joinChannel(HLSRecorderActivity.this, "#CYBLIVE" + chat.ID);
                List<Comment> comments = new ArrayList<>();
                // A description starting with "system message" in any case becomes the first
                // comment, taken from after the first colon. For example, "System message: Hi"
                // gives " Hi". With no colon, indexOf returns -1, so the whole description is
                // used.
                if (postChannel.Description != null && postChannel.Description.toLowerCase().startsWith("system message")) {
                    Comment commet = new Comment();
                    commet.Message = postChannel.Description.substring(postChannel.Description.indexOf(":") + 1);
                    comments.add(commet);
                }
                uiFragment.refreshData(chat, comments);
                // A continued chat tells the fragment to append to the existing stream instead of
                // starting a new one.
                if (chatId != null) {
                    broadcastFragment.setNeedContinue();
                }

                broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", startEvent != null ? startEvent.coverPath : null);
                getSupportFragmentManager().beginTransaction().hide(startFragment).show(uiFragment).commit();
                uiFragment.setChatId(HLSRecorderActivity.this, chat.ID);
                currentFragment = uiFragment;
                // Starts the ticker on the same SyncThread whose begin() led here. That thread
                // must not have been started before, or start() throws.
                thread.start();
                // Tells listeners which chat now exists, the counterpart of the null post in
                // onDestroy.
                EventBus.getBus().post(new CreateAnswerChatEvent(chat));
            } else if (msg.what == 1) {
                Toast.makeText(HLSRecorderActivity.this, R.string.available_not_enough_and_will_finish, Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                broadcastFragment.stopBroadcasting();
                new AlertDialog.Builder(HLSRecorderActivity.this, R.style.GarmerenDialog).setTitle(R.string.warning).setMessage(R.string.available_not_enough_and_will_finish).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

}
