/*
 * Plays a chat's stream or picture feed full screen, lays a broadcast overlay fragment over it,
 * and polls the chat server from a background thread to keep the overlay and player in step. A
 * launch goes through play(), which packs the ids into the Intent. onCreate reads them,
 * onPostCreate fetches the Chat and then its Event, and initUiFragment picks a player fragment by
 * URL and an overlay by event flags, app name and the UIFlag extra. checkAdmin, controlProcess and
 * checkPaid then hold playback behind group membership, a passcode or a payment before
 * startPlayThead launches a StatusThread. The thread and the network callbacks share the chat,
 * chatId, playerFragment and uiFragment fields with the UI thread; bus events pause, resume,
 * toggle full screen or restart the thread, and finish can swap in a finish screen instead of
 * closing.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.ExoplayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.PausePlayEvent;
import com.garmeren.android.events.broadcast.ResumePlayEvent;
import com.garmeren.android.events.broadcast.SwitchLiveReplayEvent;
import com.garmeren.android.fragments.AbstractBroadcastUIFragment;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.DanmuBroadcastUIFragment;
import com.garmeren.android.fragments.EmptyBroadcastUIFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.fragments.OrientBroadcastUIFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.IdArrayCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Hosts one player fragment in player_view_layout and one overlay fragment in play_ui_container;
 * currentFragment records which overlay is showing so finish, rotation and touch handling can tell
 * the live overlay from the finish screen.
 */
public class HLSPlayerActivity extends DefaultActivity{

    private static final String TAG = HLSPlayerActivity.class.getSimpleName();

    /**
     * Concrete player chosen in initUiFragment. It stays null until then, and finish sets it back
     * to null, which StatusThread checks to end itself.
     */
    private PlayerFragment playerFragment;

    private Event mEvent;
    /**
     * Null until onPostCreate's chat callback, then replaced by every successful poll reply in
     * StatusThread, so it is written from callback threads as well as the UI thread.
     */
    private Chat chat;
    /**
     * eventId stays null when the Intent lacks it and is then derived from the chat; a positive
     * fromId makes finish return to that room instead of showing the finish screen.
     */
    private Long eventId, fromId;
    /**
     * Seconds already played before continueTime, parsed from the chat's contpos extra; 0 means
     * none, and getPhotoId then counts from the chat's CreateTime instead.
     */
    private int totalDuration = 0;
    /**
     * Millisecond timestamp from the conttime extra; getPhotoId measures elapsed time from it when
     * totalDuration is set.
     */
    private long continueTime = 0;
    /**
     * Seek target from the seekTo extra, applied only once the player view exists, in onViewed.
     */
    private int startPosition = 0;
    /**
     * Read in onCreate with a default of 0, then overwritten by each poll reply with the chat's
     * own ID, which later requests use.
     */
    private Long chatId;

    private View fullscreenBtn;

    /**
     * Overlay drawn over the player; in the poollive app it is replaced whenever the configuration
     * changes.
     */
    private AbstractBroadcastUIFragment uiFragment;
    private Fragment currentFragment;

    private BroadcastFinishFragment finishFragment;

    /**
     * Current poller. Only one reference is kept; onSwitchLiveReplayMode and finish stop the old
     * one by setting its status to 2 rather than joining it.
     */
    private StatusThread thread;

    /**
     * Set by onBackPressed so onStop releases the player only when the screen is left through the
     * back path, not when it is merely stopped.
     */
    private boolean mBackPressed;

    /**
     * Passed through to the overlay and finish fragments; 0 when the Intent has no linkId.
     */
    private long linkId;

    /**
     * Launches with UIFlag "empty". That flag only selects EmptyBroadcastUIFragment when the
     * event's istyle, its fullscreen flag and the poollive app rule have not already chosen an
     * overlay.
     */
    public static void goPlayWithEmpty(Context context, Long eventId, Long chatId, Long fromId, Integer startPos, Long linkId) {
        play(context, "empty", eventId, chatId, fromId, startPos, linkId);
    }



    /**
     * Shared launcher. UIFlag is put only when non-empty, so the public play overload leaves
     * hasExtra("UIFlag") false and the overlay falls through to the popPlay or main choice.
     */
    private static void play(Context context, String uiFlag, Long eventId, Long chatId, Long fromId, Integer startPos, Long linkId) {
        Intent intent = new Intent(context, HLSPlayerActivity.class);
        if (!TextUtils.isEmpty(uiFlag)) {
            intent.putExtra("UIFlag", uiFlag);
        }
        intent.putExtra("eventId", eventId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("fromId", fromId);
        intent.putExtra("seekTo", startPos);
        intent.putExtra("linkId", linkId);
        context.startActivity(intent);
    }

    /**
     * Public entry with no UIFlag; the overlay then depends only on event transfer info, the app
     * name and the popPlay configuration.
     */
    public static void play(Context context, Long eventId, Long chatId, Long fromId, Integer seekTo, Long linkId) {
        play(context, null, eventId, chatId, fromId, seekTo, linkId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is hidden before the layout is set, and FLAG_KEEP_SCREEN_ON keeps the
        // display awake for as long as this window is shown.
        SystemUtil.hideSystemStatusBar(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_hlsplayer);

        // Optional extras are read only when present so the fields keep their defaults; eventId in
        // particular stays null, which onPostCreate treats as a cue to derive it from the chat.
        if (getIntent().hasExtra("eventId"))
            eventId = getIntent().getLongExtra("eventId", 0);
        if (getIntent().hasExtra("linkId"))
            linkId = getIntent().getLongExtra("linkId", 0);
        if (getIntent().hasExtra("fromId"))
            fromId = getIntent().getLongExtra("fromId", 0);
        if (getIntent().hasExtra("seekTo"))
            startPosition = getIntent().getIntExtra("seekTo", 0);
        // chatId is always assigned and is 0 when the extra is missing; every later fetch and the
        // IM channel name use this value.
        chatId = getIntent().getLongExtra("chatId", 0);

        // Registered here and unregistered in onDestroy, so the @Subscribe methods receive bus
        // events only between those two calls.
        EventBus.getBus().register(this);

        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        // The button leaves full screen: it hides itself, shows the overlay again and turns the
        // player's own controller off, mirroring needFullscreen with need false.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until initUiFragment has created the player; uiFragment is set in the
                // same pass, so it is also ready once this check passes.
                if (playerFragment == null) {
                    return;
                }
                fullscreenBtn.setVisibility(View.GONE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(uiFragment);
                playerFragment.disableController();
                transaction.commit();
            }
        });

        // Joins the IM channel named by the fixed prefix followed by chatId; onDestroy leaves it
        // with partChannel. Without a chatId extra the name ends in 0.
        IMService.joinChannel(this, "#CYBLIVE"+chatId);
    }

    /**
     * Reads the id straight from the launch Intent, so it returns the original chatId even after
     * polling has replaced the chatId field.
     */
    public Long getchatid() {
        Intent intent = getIntent();//get the caller Intent
        Long cat = intent.getLongExtra("chatId", 0);//extract the chatId field from it
        return cat;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing to rebuild until the event has loaded, since the new overlay needs mEvent and
        // chat through setData.
        if (mEvent == null) {
            return;
        }
        // Acts only while the live overlay is showing and only in the poollive app; the finish
        // screen and other apps keep their fragments across the change.
        if (currentFragment == uiFragment) {
            if ("poollive".equals(AppConfiguration.get().APP)) {
                // Landscape hides both system bars; portrait restores the navigation bar from the
                // current decor flags but keeps the status bar hidden.
                if (SystemUtil.isLandscape(this)) {
                    SystemUtil.hideSystemStatusBar(this);
                    SystemUtil.hideSystemNavBar(this);
                }else {
                    SystemUtil.showSystemNavBar(this,getWindow().getDecorView().getSystemUiVisibility());
                    SystemUtil.hideSystemStatusBar(this);
                }
                // The comments shown now are taken before the old overlay is removed so the new
                // OrientBroadcastUIFragment can show them again through refreshData.
                List<Comment> comments = uiFragment.getShownCommentList();
                AbstractBroadcastUIFragment fragment = OrientBroadcastUIFragment.newInstance(getchatid(),linkId);
                fragment.setData(mEvent, chat);
                // The old overlay is removed and its replacement added in one transaction into
                // play_ui_container.
                getSupportFragmentManager().beginTransaction()
                        .remove(uiFragment)
                        .add(R.id.play_ui_container, fragment)
                        .show(fragment)
                        .commit();
                // The field is updated right after commit so later bus events, touches and
                // StatusThread use the new overlay; commit is asynchronous, so setChatId and
                // refreshData may run before the fragment is attached.
                uiFragment = fragment;
                uiFragment.setChatId(this, chat.ID);
                currentFragment = uiFragment;
                uiFragment.refreshData(chat, comments);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The chat is fetched first because its FollowingID can supply the event id, then the
        // event; only when both replies succeed (ret 1 and non-null) does initUiFragment run,
        // otherwise the screen stays without player or overlay.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> comments) {
                if (ret != 1 || c == null) return;
                chat = c;
                // a live playlist that has not changed for a while is played as its event playlist
                if (chat.PageUrl.endsWith("-.m3u8")
                        && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
                    chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                }
                // A missing or non-positive eventId falls back to the absolute FollowingID,
                // because a negative FollowingID still names the event; for example FollowingID
                // -42 gives event 42.
                if (eventId == null || eventId <= 0) {
                    eventId = Math.abs(chat.FollowingID);
                }
                EventProxy.getInstance().getEvent(eventId, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret != 1 || event == null) return;
                        mEvent = event;
                        // These callbacks may arrive off the UI thread, which is why
                        // initUiFragment posts all of its work with runOnUiThread.
                        initUiFragment();
                    }
                });
            }
        });
    }

    /**
     * Builds the player and overlay on the UI thread; it must run only after chat and mEvent are
     * both set, because it reads them without null checks.
     */
    private void initUiFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative FollowingID marks a broadcast that has ended: only the finish screen
                // is shown, no player is created and the playback checks never start.
                if (chat.FollowingID < 0 && fullscreenBtn != null) {
                    finishFragment = BroadcastFinishFragment.newInstance(null, chat, linkId);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.play_ui_container, finishFragment)
                            .commit();
                    currentFragment = finishFragment;
                    fullscreenBtn.setVisibility(View.GONE);
                    return;
                }
                // The player is picked from the URL: an empty URL means a picture feed, the listed
                // web video links use DefaultPlayerFragment, the listed video page path and any
                // .mpd use ExoplayerFragment, and every other URL goes to the ijk player.
                if (TextUtils.isEmpty(chat.PageUrl)) {
                    playerFragment = PicturePlayerFragment.newInstance();
                } else if (chat.PageUrl.contains("://youtu.be/")
                        || chat.PageUrl.contains("youtube.com/watch?v=")) {
                    playerFragment = DefaultPlayerFragment.newInstance();
                } else if (chat.PageUrl.contains("://mbasic.facebook.com/garmeren/videos/")
                        || chat.PageUrl.contains(".mpd")) {
                    playerFragment = ExoplayerFragment.newInstance();
                } else{
                    // When checkCpuArchInfo fails the user can only dismiss a dialog that finishes
                    // the activity; no fragments are added and no playback checks start.
                    if (! SystemUtil.checkCpuArchInfo()) {
                        new AlertDialog.Builder(HLSPlayerActivity.this,R.style.GarmerenDialog)
                                .setTitle(R.string.error)
                                .setMessage("Your device not support this feature.")
                                .setCancelable(false)
                                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HLSPlayerActivity.this.finish();
                                    }
                                })
                                .show();
                        return;
                    }

                    // Native libraries are loaded before the ijk fragment exists, and the profile
                    // begun here is ended in onStop for RTSP and RTMP URLs.
                    IjkMediaPlayer.loadLibrariesOnce(null);
                    IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                    playerFragment = IjkPlayerFragment.newInstance();
                }
                // onViewed fires once the player view exists, so the entry and the startPosition
                // seek wait for it rather than running at creation.
                playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
                    @Override
                    public void onViewed() {
                        playerFragment.setEntry(chat.getClone());
                        playerFragment.seekTo(startPosition);
                    }

                    @Override
                    public void onInitial() {

                    }

                    // On completion an optional shopurl extra opens a browser page; finish() here
                    // goes through the overridden finish, which may show the finish screen rather
                    // than closing.
                    @Override
                    public void onCompletion() {
                        if (chat != null) {
                            String shopUrl = chat.getExtraInfo("shopurl");
                            if (!TextUtils.isEmpty(shopUrl)) {
                                BrowserActivity.goActivity(HLSPlayerActivity.this, getResources().getString(R.string.shop_now), shopUrl);
                            }
                        }
                        finish();
                    }
                });
                // Overlay choice, first match wins: istyle "1", then a fullscreen transfer flag,
                // then the poollive app with a non-empty URL, then the UIFlag extra (danmu, empty,
                // normal), then popPlay from the event or configuration, else the main overlay.
                // For example a goPlayWithEmpty launch in poollive with a stream URL still gets
                // OrientBroadcastUIFragment.
                String istyle = mEvent.getTransferInfo("istyle");
                if (istyle != null && istyle.equals("1")){
                    uiFragment = EmptyBroadcastUIFragment.newInstance();
                } else if (mEvent.hasTransferInfo("fullscreen")) {
                    uiFragment = DanmuBroadcastUIFragment.newInstance(false);
                } else if ("poollive".equals(AppConfiguration.get().APP) && !TextUtils.isEmpty(chat.PageUrl)) {
                     uiFragment = OrientBroadcastUIFragment.newInstance(getchatid(),linkId);
                } else if (getIntent().hasExtra("UIFlag") && "danmu".equals(getIntent().getStringExtra("UIFlag"))) {
                    uiFragment = DanmuBroadcastUIFragment.newInstance(true);
                } else if (getIntent().hasExtra("UIFlag") && "empty".equals(getIntent().getStringExtra("UIFlag"))) {
                    uiFragment = EmptyBroadcastUIFragment.newInstance();
                } else if (getIntent().hasExtra("UIFlag") && "normal".equals(getIntent().getStringExtra("UIFlag"))) {
                    uiFragment = MainBroadcastUIFragment.newInstance();
                } else if ("1".equals(mEvent.getTransferInfo("popPlay")) || AppConfiguration.get().popPlay == 1) {
                    uiFragment = DanmuBroadcastUIFragment.newInstance(true);
                } else {
                    uiFragment = MainBroadcastUIFragment.newInstance();
                }
                uiFragment.setData(mEvent, chat);
                // Both fragments go in one transaction; the overlay is tagged "uiFragment" in the
                // fragment manager.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.play_ui_container, uiFragment,"uiFragment")
                        .add(R.id.player_view_layout, playerFragment)
                        .show(playerFragment)
                        .show(uiFragment)
                        .commit();
                uiFragment.setChatId(HLSPlayerActivity.this, chat.ID);
                currentFragment = uiFragment;
                // The contpos and conttime extras are parsed only when numeric; when present they
                // let getPhotoId continue a segment count from a saved point instead of from the
                // chat's creation time.
                String contpos = chat.getExtraInfo("contpos");
                String conttime = chat.getExtraInfo("conttime");
                if (contpos != null && Util.isInteger(contpos)) {
                    totalDuration = Integer.parseInt(contpos);
                }
                if (conttime != null && Util.isLong(conttime)) {
                    continueTime = Long.parseLong(conttime);
                }
                // The access checks start from the chat's FollowingID, which is positive here
                // because negative ones returned above, and re-fetch that event to read its group
                // flag.
                checkAdmin(chat.FollowingID);

            }

        });
    }

    /**
     * Group events play for members directly, skipping the passcode and payment checks;
     * non-members and events without a group go through controlProcess. The fetch and membership
     * check are asynchronous, so both branches hop back to the UI thread.
     */
    public void checkAdmin(final Long eventId) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                if (event.hasTransferInfo("group")) {
                    Long groupId = Long.parseLong(event.getTransferInfo("group"));
                    ActivityHelper.isInGroup(HLSPlayerActivity.this, groupId, new BaseCallback() {
                        @Override
                        public void callback() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        startPlayThead();
                                    } else {
                                        controlProcess();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlProcess();
                        }
                    });
                }
            }
        });
    }

    /**
     * A passcode is asked for only when the chat has one, the viewer is not its owner (compared by
     * absolute AccountID) and no passcode is cached for this account and chat. onActivityResult
     * continues from the passcode screen's result; otherwise checkPaid decides.
     */
    public void controlProcess() {
        if(chat.hasExtraInfo("passcode")
                && Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID
                && !CacheMap.hasPasscode(this, AppConfiguration.get().ACCOUNT_ID, chat.ID)){
            ValidatePinActivity.startValidate(this,chat.getExtraInfo("passcode"),null,getString(R.string.passcode_tip),false);
        }
        else{
            checkPaid();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The player is released only on the back path; a stop for any other reason keeps the player
     * as it is.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBackPressed && playerFragment != null) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        // Ends the ijk native profile only for RTSP and RTMP URLs played by the ijk fragment.
        if (playerFragment instanceof IjkPlayerFragment && !TextUtils.isEmpty(chat.PageUrl)
            && (chat.PageUrl.startsWith("rtsp") || chat.PageUrl.startsWith("rtmp"))) {
            IjkMediaPlayer.native_profileEnd();
        }
    }

    /**
     * Close events go through a shared bus, so only one carrying this activity's hashCode triggers
     * the back path.
     */
    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent event) {
        if (event.hashId == hashCode()) {
            onBackPressed();
        }
    }

    @Subscribe
    public void triggerPausePlay(PausePlayEvent event) {
        if (playerFragment != null) {
            playerFragment.pause();
        }
    }

    @Subscribe
    public void triggerResumePlay(ResumePlayEvent event) {
        if (playerFragment != null) {
            playerFragment.resume();
        }
    }

    /**
     * The flag is set before super because the default back handling calls finish(), which reaches
     * the override below, and onStop later reads the flag.
     */
    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    /**
     * When currentFragment is null or not an AbstractBroadcastUIFragment the activity finishes at
     * once. Otherwise the poller and player are stopped, and the screen either closes, returns to
     * the source room, or shows the finish screen while staying open.
     */
    @Override
    public void finish() {
        if (currentFragment == null || !(currentFragment instanceof AbstractBroadcastUIFragment)) {
            super.finish();
            return;
        }
        if (thread != null) {
            // Status 2 makes the thread send one stop report (pf 3) on its next pass and end once
            // that reply arrives.
            thread.status = 2;
        }
        if (playerFragment != null) {
            playerFragment.stopPlayback();
            // Removing the player and nulling the field also make StatusThread's loop return at
            // its next check.
            getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
        }
        playerFragment = null;
        if (chat == null) {
            super.finish();
        } else if (fromId != null && fromId > 0) {
            RoomActivity.goActivity(this, fromId);
            super.finish();
        } else {
            finishFragment = BroadcastFinishFragment.newInstance(mEvent, chat, linkId);
            fullscreenBtn.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.play_ui_container, finishFragment)
                    .commit();
            currentFragment = finishFragment;
            fullscreenBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy(){
        // Clearing running ends the loop within about a second, at its next sleep check; the
        // thread is not joined.
        if (thread != null) {
            thread.running = false;
        }
        // Leaves the IM channel joined in onCreate and stops bus delivery before the activity is
        // torn down.
        IMService.partChannel(this);
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled. Request code 0 is the passcode screen: a matching pin is
        // cached for this account and chat and starts playback, a wrong one finishes; any other
        // request is forwarded to the current fragment.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                String result = data.getStringExtra("pin");
                if (chat.getExtraInfo("passcode").equals(result)) {
                    CacheMap.savePasscode(this, AppConfiguration.get().ACCOUNT_ID, chat.ID);
                    startPlayThead();
                } else {
                    finish();
                }
            } else {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Forwarded so the overlay can act on permissions it requested; nothing happens before
     * initUiFragment has set it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (uiFragment != null) {
            uiFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * need true hides the overlay and turns on the player's own controller, showing the exit
     * button except in the poollive app; need false reverses this. It uses uiFragment and
     * playerFragment without checks, so it relies on initUiFragment having run.
     */
    @Subscribe
    public void needFullscreen(OpenFullScreenEvent event) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (event.need) {
            if (!"poollive".equals(AppConfiguration.get().APP)) {
                fullscreenBtn.setVisibility(View.VISIBLE);
            }
            transaction.hide(uiFragment);
            playerFragment.enableController();
        } else {
            fullscreenBtn.setVisibility(View.GONE);
            transaction.show(uiFragment);
            playerFragment.disableController();
        }
        transaction.commit();
    }

    /**
     * Restarts playback in the other mode: the old thread is given status 2 for one final stop
     * report, and a new one starts in mode 0 for live or 1 for replay. Mode 1 loads the URL's
     * -event.m3u8 form and counts segments from the player position.
     */
    @Subscribe
    public void onSwitchLiveReplayMode(SwitchLiveReplayEvent event) {
        playerFragment.stopPlayback();
        uiFragment.clearForSwitch();
        if (thread != null) {
            thread.status = 2;
            thread = null;
        }
        if (event.mode == 0) {
            thread = new StatusThread(0);
        } else {
            thread = new StatusThread(1);
        }
        thread.running = true;
        thread.start();
    }

    /**
     * Payment check: the owner (by absolute AccountID) and the poollive app play at once, as do
     * free chats with CashPoints 0. A paid chat plays when a payment is cached for this account
     * and chat; otherwise the user can pay, sync payment history, or cancel and finish.
     */
    private void checkPaid() {
        if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID
                && !"poollive".equals(AppConfiguration.get().APP)) {
            if (chat.CashPoints > 0) {
                if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    startPlayThead();
                } else if (CacheMap.hasPaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
                    startPlayThead();
                } else {
                    CharSequence[] items = {getString(R.string.tip_no_pay_pay_it_now), getString(R.string.tip_sync_paid_history)};
                    new AlertDialog.Builder(HLSPlayerActivity.this,R.style.GarmerenDialog)
                            .setTitle(R.string.tip_paid_pay_or_sync)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        payForView();
                                        dialog.dismiss();
                                    } else {
                                        // Sync asks the server for paid ids, then dismisses the
                                        // progress dialog and re-runs checkPaid on the UI thread,
                                        // so a chat now listed plays and otherwise the choice
                                        // dialog appears again.
                                        final ProgressDialog progress = ProgressDialog.show(HLSPlayerActivity.this, null, getString(R.string.please_wait));
                                        CommonProxy.getInstance().pdids(new IdArrayCallback() {
                                            @Override
                                            public void callback(long[] ids) {
                                                if (ret == 1) {
                                                    // The cache is cleared only on success, so a failed
                                                    // sync keeps earlier payments and just shows a toast
                                                    // before the retry.
                                                    CacheMap.clearPaid(HLSPlayerActivity.this);
                                                    if (ids.length > 0) {
                                                        for (long id : ids) {
                                                            CacheMap.savePaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, id);
                                                        }
                                                    }
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(HLSPlayerActivity.this, getString(R.string.tip_sync_failed), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        checkPaid();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            } else {
                startPlayThead();
            }
        } else {
            startPlayThead();
        }
    }

    /**
     * Fetches the viewer's profile to compare the balance with the chat's price: price 50 against
     * a balance of 30 shows only the not-enough message, whose button finishes; 50 against 50
     * offers the pay dialog, since only a larger price counts as short.
     */
    private void payForView() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event mUser) {
                if (ret != 1 || mUser == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String buttionText = getString(R.string.pay) + " " + getString(R.string.diamonds);
                        final Integer needAmount = chat.CashPoints;
                        final String message = getString(R.string.tip_pay_to_view, needAmount + "", getString(R.string.diamonds));
                        String notEnough = null;
                        if (needAmount > mUser.CashPoints) {
                            notEnough = getString(R.string.diamonds) + " " + getString(R.string.tip_not_enough);
                        }
                        if (TextUtils.isEmpty(notEnough)) {
                            new AlertDialog.Builder(HLSPlayerActivity.this,R.style.GarmerenDialog)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            List<NameValue> parameters = NameValue.list();
                                            parameters.add(new NameValue("message", buttionText));
                                            // Payment is sent as a comment on the event (absolute
                                            // FollowingID) and chat with the pay text as its
                                            // message; only a successful reply caches the payment
                                            // and starts playback, and a failed one leaves the
                                            // screen without playback.
                                            CommentProxy.getInstance().sendComment(Math.abs(chat.FollowingID), chat.ID, 6, 20, parameters, new CommentCallback() {
                                                @Override
                                                public void callback(Comment c) {
                                                    if (ret == 1) {
                                                        CacheMap.savePaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, chat.ID);
                                                        startPlayThead();
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            new AlertDialog.Builder(HLSPlayerActivity.this,R.style.GarmerenDialog)
                                    .setMessage(notEnough)
                                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Always creates a new StatusThread in mode 0 on the UI thread and stores it in the thread
     * field; it is reached from several callback paths.
     */
    private void startPlayThead() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thread = new StatusThread(0);
                thread.running = true;
                thread.start();
            }
        });
    }

    /**
     * Poll loop: roughly every 4 seconds it reports the playback segment to the chat API and
     * applies the reply. status goes from 0 to 1 once the first successful reply has loaded the
     * stream, and 2 sends one stop report and ends the loop when its reply arrives. Its public
     * fields are written from other threads.
     */
    public class StatusThread extends Thread {
        public boolean running = false;
        public int mode = 0;
        /**
         * Cleared once the IM channel carries live updates; after that no requests are sent, but
         * segment time is still pushed to the overlay.
         */
        private boolean polling = true;
        public int status = 0;

        public StatusThread(int mode) {
            this.mode = mode;
        }
        public void run() {
            while (running) {

                try {
                    // A null player means finish has run or no player was ever made, so the thread
                    // ends without a stop report.
                    if (playerFragment == null) {
                        return;
                    }
                    if (status == 0) {
                        syncBroadcastPlay(getPhotoId(), 1);
                    } else if (status == 1) {
                        if (playerFragment != null) {
                            syncBroadcastPlay(getPhotoId(), 2);
                        }
                    } else {
                        syncBroadcastPlay(null, 3);
                    }

                    // Sleeps 4 seconds in one-second slices so clearing running ends the thread
                    // within about a second; an interruption is only printed and the loop goes on.
                    for (int k = 0; k < 4; k++) {
                        if (!running) {
                            return;
                        }
                        sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void syncBroadcastPlay(Integer photoId, final Integer pf) {
            if (photoId != null) {
                // The overlay gets totalDuration and the 1-based segment count; the stop pass has
                // no segment and skips this.
                uiFragment.refreshTime(totalDuration, photoId + 1);
            }
            // Once playing, the empty overlay is refreshed from the current chat locally and no
            // request is sent.
            if ((uiFragment instanceof EmptyBroadcastUIFragment) && pf == 2) {
                uiFragment.refreshData(chat, null);
                return;
            }
            if (!polling) return;
            List<NameValue> params = new ArrayList<>();
            // photoid is sent with a leading minus sign, pf tells the server the pass (1 first
            // load, 2 refresh, 3 stop), and tmp gives each request a distinct value.
            params.add(new NameValue("photoid", "-"+photoId));
            params.add(new NameValue("pf", pf));
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, chatId, params, new ChatCallback() {
                @Override
                public void callback(final Chat c, List<Comment> comments) {
                    if (ret != 1 || c == null) return;
                    // Every successful reply replaces the shared chat, so the player, overlay and
                    // later polls all see the server's latest copy.
                    chat = c;

                    // The server marked the broadcast ended, so the back path runs: finish stops
                    // playback and swaps the overlay, and onStop later releases the player.
                    if (chat.FollowingID < 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    }

                    // Same conversion as in onPostCreate, repeated because each poll brings a
                    // fresh chat from the server with the original URL.
                    if (chat.PageUrl.endsWith("-.m3u8")
                            && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
                        chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                    }

                    // live updates arrive through the IM channel, so polling stops
                    if (IMService.isConnected() && (chat.PageUrl.endsWith("-.m3u8") || chat.PageUrl.startsWith("rtmp") || chat.PageUrl.startsWith("rtsp"))) {
                        polling = false;
                    }

                    // Follows the server's ID so later requests and the overlay use it.
                    chatId = chat.ID;
                    // The first reply loads the stream on the UI thread: pictures use FileUrl,
                    // other players the PageUrl, where vod playlists get a timestamp query so each
                    // start uses a distinct URL. status becomes 1 right after posting, so later
                    // replies only refresh the overlay.
                    if (status == 0) {
                        uiFragment.refreshData(chat, comments);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String m3u8 = c.PageUrl;
                                if (mode == 1) {
                                    m3u8 = m3u8.replaceAll("-.m3u8", "-event.m3u8");
                                }
                                if (playerFragment != null) {
                                    if (playerFragment instanceof PicturePlayerFragment) {
                                        playerFragment.setVideoPath(c.FileUrl);
                                    } else if (playerFragment instanceof DefaultPlayerFragment) {
                                        if (m3u8.endsWith("vod.m3u8")) {
                                            playerFragment.setVideoPath(m3u8 + "?photoid=" + System.currentTimeMillis());
                                        } else {
                                            playerFragment.setVideoPath(m3u8);
                                        }
                                    } else {
                                        if (m3u8.endsWith("vod.m3u8")) {
                                            playerFragment.setVideoPath(m3u8 + "?photoid=" + System.currentTimeMillis());
                                        } else {
                                            playerFragment.setVideoPath(m3u8);
                                        }
                                    }
                                    playerFragment.start();
                                }
                            }
                        });
                        status = 1;
                    } else if (status == 1) {
                        uiFragment.refreshData(chat, comments);
                    } else {
                        // Status 2: the stop report has been answered, so the loop ends after its
                        // current sleep check.
                        running = false;
                    }

                }
            });
        }

        // index of the current 4-second segment
        public int getPhotoId() {
            // Position-based for pictures, web video, RTSP and VOD URLs, and for event playlists
            // or replay mode: a player position of 10000 ms gives 2. Live playlists use wall-clock
            // time: with totalDuration 60 and continueTime 100000, at 120000 ms it is (120000 -
            // 100000 + 60000) / 4000 = 20; without totalDuration it is the milliseconds since
            // CreateTime divided by 4000.
            if (TextUtils.isEmpty(chat.PageUrl)
                    || chat.PageUrl.contains("://youtu.be/")
                    || chat.PageUrl.contains("rtsp")
                    || chat.PageUrl.contains("youtube.com/watch?v=")
                    || chat.PageUrl.contains("vod")) {
                return playerFragment.getCurrentPosition() / 4000;
            } else if (mode != 1
                    && !chat.PageUrl.endsWith("-event.m3u8")) {
                if (totalDuration > 0) {
                    return new Long((System.currentTimeMillis() - continueTime + totalDuration * 1000) / 4000).intValue();
                }
                return new Long((System.currentTimeMillis() - chat.CreateTime) / 4000).intValue();
            }
            return playerFragment.getCurrentPosition() / 4000;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
           // Only the rotation-aware overlay is told of touches, and only while it is the overlay
           // on screen; the event still reaches the default handling either way.
           if (uiFragment!=null) {
                if (currentFragment == uiFragment) {
                    if (uiFragment instanceof OrientBroadcastUIFragment) {
                        uiFragment.onActivityTouched();
                    }
                }
           }
        return super.onTouchEvent(event);
    }
}
