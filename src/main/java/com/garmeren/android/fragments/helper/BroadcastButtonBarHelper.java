/*
 * Drives the button bar of a live-video screen, shown either in HLSPlayerActivity (viewing) or
 * HLSRecorderActivity (broadcasting), and picks which buttons appear and what each click does.
 * Most clicks either post an event on the app EventBus for the hosting screen to act on, or call
 * ChatProxy/UserProxy and update the bar when the callback reports ret equal to 1. The helper also
 * binds to LocalMusicPlayService for background music, and it shows dialogs for track choice,
 * volume, call-in permission and browsing local audio page by page. Call the constructor, then
 * initView, then setParams and bindData; clicks are ignored until bindData has stored a chat, and
 * stopAudio releases the music state and optionally the service binding. The stored chat, the
 * music list, the current track index and the call button's tag are shared across these callbacks.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.AllowCallInEvent;
import com.garmeren.android.events.SendCallComment;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.RangeSeekBar;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;
import com.garmeren.android.view.audio.service.MusicPlayInterface;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as the click listener for every button it finds in the content view; onClick
 * branches on the clicked view's id rather than registering separate listeners.
 */
public class BroadcastButtonBarHelper implements View.OnClickListener {
    private View mContentView;
    private Activity mActivity;

    private ImageView fullscreenBtn;
    private ImageView switchCallBtn;
    private ImageView shareBtn;
    private ImageView moreBtn;
    private ImageView likeBtn;
    private ImageView gpsBtn;
    private ImageView muteBtn;
    private ImageView cameraBtn;

    /**
     * Set through setParams and flipped by menu option 4; it decides whether that option reads as
     * switching comments off or on.
     */
    private boolean canComment;
    private int filter;
    /**
     * Only recordMode 0 lets the camera-switch button appear in recorder mode.
     */
    private int recordMode;
    // Clears the call-in cooldown marker set by sendCallComment
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The message code is not examined, so any message delivered here clears the tag.
            // Because the Handler uses the no-argument constructor, it runs on the looper of the
            // thread that created this helper.
            switchCallBtn.setTag(null);

        }

    };

    /**
     * Binding is asynchronous: mMisPlayService stays null until onServiceConnected runs.
     * stopAudio(true) is the counterpart that unbinds this connection.
     */
    public BroadcastButtonBarHelper(Activity activity, View contentView) {
        mActivity = activity;
        mContentView = contentView;
        mActivity.bindService(new Intent(mActivity, LocalMusicPlayService.class), mMisSerciveConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must run before bindData, setParams or updateLikeState, which all dereference the button
     * fields found here. The like, GPS, mute and camera buttons are null-checked when their
     * listeners are attached because the layout may omit them.
     */
    public void initView() {
        fullscreenBtn = (ImageView) mContentView.findViewById(R.id.full_screen_on_view);
        fullscreenBtn.setOnClickListener(this);

        switchCallBtn = (ImageView) mContentView.findViewById(R.id.switch_call_btn);
        switchCallBtn.setOnClickListener(this);

        shareBtn = (ImageView) mContentView.findViewById(R.id.share_view);
        shareBtn.setOnClickListener(this);

        moreBtn = (ImageView) mContentView.findViewById(R.id.more_view);
        moreBtn.setOnClickListener(this);

        likeBtn = (ImageView) mContentView.findViewById(R.id.like_view);
        if (likeBtn != null) {
            likeBtn.setOnClickListener(this);
        }

        gpsBtn = (ImageView) mContentView.findViewById(R.id.gps_view);
        if (gpsBtn != null) {
            gpsBtn.setOnClickListener(this);
        }
        // In the recorder the GPS button is an on/off toggle (see onClick), so it gets a
        // toggle-style drawable instead of the layout's default.
        if (mActivity != null && mActivity instanceof HLSRecorderActivity) {
            gpsBtn.setImageResource(R.drawable.location_switch);
        }

        muteBtn = (ImageView) mContentView.findViewById(R.id.switch_mute_btn);
        if (muteBtn != null) {
            muteBtn.setOnClickListener(this);
            muteBtn.setColorFilter(Color.WHITE);
        }

        cameraBtn = (ImageView) mContentView.findViewById(R.id.switch_camera_btn);
        if (cameraBtn != null) {
            cameraBtn.setOnClickListener(this);
        }
        // Restores the music list saved under the current profile id, which is turned into a
        // string key by appending "". The in-memory list and the CacheUtils cache are replaced
        // only when the saved list has at least one entry; otherwise musicList keeps its current
        // contents.
        List<AudioEntry> dataToFile = CacheUtils.getMusicDataToFile(mActivity, AppConfiguration.get().PROFILE_ID + "");
        if (dataToFile != null && dataToFile.size() > 0) {
            musicList.clear();
            musicList.addAll(dataToFile);
            CacheUtils.setAll(dataToFile);
        }
    }

    /**
     * Last chat given to bindData or returned by a server callback; every click handler reads IDs,
     * titles and extra info from it.
     */
    private Chat mChat;

    /**
     * A null chat returns early and leaves mChat unchanged. All other paths end by storing the
     * chat, which makes later clicks active.
     */
    public void bindData(final Chat chat) {
        if (null == chat) {
            return;
        }
        // A page URL containing either playlist marker hides the call button. Later steps in this
        // method change only its background, never its visibility.
        if (chat.PageUrl.contains("-vod.m3u8") || chat.PageUrl.contains("-event.m3u8")) {
            switchCallBtn.setVisibility(View.GONE);
        }

        // Recorder branch: shows GPS and mute, shows camera-switch conditionally, and hides share,
        // like and call, which only apply to viewers.
        if (mActivity instanceof HLSRecorderActivity) {
            gpsBtn.setVisibility(View.VISIBLE);
            // The GPS toggle starts selected only when the chat's latitude and longitude pass
            // Util.validateLocation.
            gpsBtn.setSelected(Util.validateLocation(chat.getLat(), chat.getLng()));
            if (mActivity instanceof HLSRecorderActivity) {
                muteBtn.setVisibility(View.VISIBLE);
            } else {
                muteBtn.setVisibility(View.GONE);
            }

            // Example: a device with two cameras and recordMode 0 shows the button; the same
            // device with recordMode 1, or a one-camera device, hides it.
            if (Camera.getNumberOfCameras() > 1 && recordMode == 0) {
                cameraBtn.setVisibility(View.VISIBLE);
            } else {
                cameraBtn.setVisibility(View.GONE);
            }

            shareBtn.setVisibility(View.GONE);
            likeBtn.setVisibility(View.GONE);
            switchCallBtn.setVisibility(View.GONE);
        } else {
            // Viewer branch: the map button appears only for a valid location, and never when the
            // configured APP is "poollive".
            if (Util.validateLocation(chat.getLat(), chat.getLng())) {
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    gpsBtn.setVisibility(View.GONE);
                } else {
                    gpsBtn.setVisibility(View.VISIBLE);
                }
            } else {
                gpsBtn.setVisibility(View.GONE);
            }

            muteBtn.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.VISIBLE);

            if ("poollive".equals(AppConfiguration.get().APP)) {
                likeBtn.setVisibility(View.GONE);
            } else {
                likeBtn.setVisibility(View.VISIBLE);
            }

            // The like state is read from m_Like only on the first bind, while mChat is still
            // null. Later binds keep whatever updateLikeState has set since. For example, m_Like
            // of 1 gives a selected, red-tinted button.
            if (mChat == null) {
                boolean isLiked = (chat.m_Like.intValue() == 1);
                updateLikeState(isLiked);
            }
            // The call button's look is decided once per helper through isFirstTimeEnter, in this
            // precedence: an active caller id other than "0" loads that caller's avatar; otherwise
            // an allowcallin key gives green for "1" and black for anything else; otherwise black.
            // Each branch clears the flag, so later binds skip all three.
            if (chat.hasExtraInfo("callaccountid") && !chat.getExtraInfo("callaccountid").equals("0") && isFirstTimeEnter) {
                isFirstTimeEnter = false;
                // Long.parseLong throws NumberFormatException if the stored value is not a decimal
                // long, and that exception leaves bindData.
                Long accountId = Long.parseLong(chat.getExtraInfo("callaccountid"));
                UserProxy.getInstance().getProfile(accountId, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // The profile result arrives through a callback, so the button is changed
                        // inside a runnable posted to the activity's UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                                    // The avatar is drawn into the call button at the button's
                                    // layout width, with initials from the caller's first and last
                                    // name and a background colour derived from the account id.
                                    FaceLoader.load(mActivity, event.AccountID,
                                            Util.getShortName(event.FirstName,
                                                    event.LastName), Util.getBackgroundColor(event.AccountID), switchCallBtn.getLayoutParams().width, switchCallBtn);
                                }
                            }
                        });
                    }
                });

            } else if (chat.hasExtraInfo("allowcallin") && isFirstTimeEnter) {
                isFirstTimeEnter = false;
                if (!TextUtils.isEmpty(chat.getExtraInfo("allowcallin"))) {
                    switchCallBtn.setBackgroundResource(chat.getExtraInfo("allowcallin").equals("1") ? R.drawable.oval_green : R.drawable.oval_black_20);
                } else {
                    switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                }
            } else if (isFirstTimeEnter) {
                isFirstTimeEnter = false;
                switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
            }
        }

        // Assigned last so that the mChat == null test above is true only during the first bind.
        mChat = chat;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before any successful bindData do nothing.
        if (mChat == null) {
            return;
        }
        if (v.getId() == R.id.full_screen_on_view) {
            EventBus.getBus().post(new OpenFullScreenEvent(true));
        } else if (v.getId() == R.id.share_view) {
            // Share asks the server for a share item and, on success, builds the entry from the
            // returned chat's share URL and account name. The title falls back to the message when
            // empty, and the file URL is signed only when present. Only the sendShare call is
            // posted to the UI thread.
            ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    if (ret == 1) {
                        if (chat != null) {
                            final ShareEntry entry = new ShareEntry(5,
                                    "From " + chat.getAccountName()
                                            + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message,
                                    chat.getShareUrl(),
                                    !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null,
                                    chat.getAccountName(), "", mChat);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }

                }
            });
        } else if (v.getId() == R.id.more_view) {
            // The menu depends on the host: the player gets report (code 0) and block (code 2);
            // any other activity gets voice (3), the comment toggle (4) with its label taken from
            // canComment, and the filter picker (5).
            List<NameValue> items = NameValue.list();
            if (mActivity instanceof HLSPlayerActivity) {
                items.add(new NameValue(mActivity.getResources().getString(R.string.report_inappropriate_content), 0));
                items.add(new NameValue(mActivity.getResources().getString(R.string.block_user), 2));
            } else {
                items.add(new NameValue(mActivity.getResources().getString(R.string.voice), 3));
                if(canComment) {
                    items.add(new NameValue(mActivity.getResources().getString(R.string.switch_off_comment), 4));
                } else {
                    items.add(new NameValue(mActivity.getResources().getString(R.string.switch_on_comment), 4));
                }
                items.add(new NameValue(mActivity.getResources().getString(R.string.select_magic_filter), 5));
            }

            OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int code) {
                    switch (code) {
                        case 0:
                            // Report asks for confirmation, then files a share item under
                            // reportEventId whose text includes the chat id, title and author
                            // name. The dialog closes at once without waiting for the request; the
                            // snackbar appears only when ret is 1.
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setMessage(R.string.tip_report_this_item)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, mChat.ID, "Report item ID:(" + mChat.ID + ")", "Title:(" + mChat.getTitle() + ") from user : " + mChat.getAccountName(), 6, new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> comments) {
                                                    if (ret == 1) {
                                                        Snackbar.make(moreBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            break;
                        case 1:
                            // This share variant uses a "<name> is live on <app>" heading and
                            // builds the entry inside the UI-thread runnable rather than on the
                            // callback's thread.
                            ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    if (ret == 1) {
                                        if (chat != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final ShareEntry entry = new ShareEntry(5,
                                                            chat.getAccountName()
                                                                    + " is live on " + mActivity.getResources().getString(R.string.app_name),
                                                            !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message,
                                                            chat.getShareUrl(),
                                                            !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null,
                                                            chat.getAccountName(), "", mChat);
                                                    ShareHelper.sendShare(mActivity, entry);
                                                }
                                            });
                                        }
                                    }

                                }
                            });
                            break;
                        case 2:
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setMessage(R.string.block_users)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The blocked account id is stored as an absolute
                                            // value, so an AccountID of -42 is recorded as 42.
                                            CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, Math.abs(mChat.AccountID.longValue()), mChat.getAccountName());
                                            Snackbar.make(moreBtn, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                            break;
                        case 3:
                            // Voice state exists only in this helper: it is flipped locally and
                            // the new value is posted, with no server request.
                            isVoiceOff = !isVoiceOff;
                            EventBus.getBus().post(new SwitchMuteEvent(isVoiceOff));
                            break;
                        case 4:
                            // canComment flips before the request and stays flipped even if the
                            // request fails. Subtype "0" is sent when comments become allowed and
                            // "1" when they are switched off; on success the returned chat
                            // replaces mChat.
                            canComment = !canComment;
                            List<NameValue> classObjectList = NameValue.list();
                            if (canComment) {
                                classObjectList.add(new NameValue("subtype", "0"));
                            } else {
                                classObjectList.add(new NameValue("subtype", "1"));
                            }
                            ChatProxy.getInstance().chatApi(mChat.FollowingID, mChat.ID, classObjectList, new ChatCallback() {

                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    if (ret == 1) {
                                        if (chat != null) {
                                            mChat = chat;
                                        }
                                    }

                                }
                            });
                            break;
                        case 5:
                            showFilterList();
                            break;
                    }

                }
            });
        } else if (v.getId() == R.id.like_view) {
            // Posts the opposite of the current selection without changing the button itself;
            // updateLikeState is what restyles it.
            EventBus.getBus().post(new LikeBroadcastEvent(!likeBtn.isSelected()));
        } else if (v.getId() == R.id.gps_view) {
            // In the recorder the button toggles and posts the new GPS state; anywhere else it
            // opens the map at the chat's Lat/Log.
            if (mActivity instanceof HLSRecorderActivity) {
                gpsBtn.setSelected(!gpsBtn.isSelected());
                EventBus.getBus().post(new SwitchGPSEvent(gpsBtn.isSelected()));
            } else {
                MapShowActivity.goActivity(mActivity, mChat.Lat, mChat.Log);
            }
        } else if (v.getId() == R.id.switch_mute_btn) {
            // Opens the music dialog. musicList is first refreshed from the CacheUtils cache, then
            // the chat is fetched again so the dialog's call-in toggle reflects the server's
            // current allowcallin value; a missing key counts as not allowed.
            LinkedList<AudioEntry> musicList = CacheUtils.getMusicData();
            this.musicList.clear();
            this.musicList.addAll(musicList);
            ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> comments) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                if (chat.hasExtraInfo("allowcallin")) {
                                    addNewBackgroundMusic(chat.getExtraInfo("allowcallin").equals("1"));
                                } else {
                                    addNewBackgroundMusic(false);
                                }
                            }
                        }
                    });

                }
            });
        } else if (v.getId() == R.id.switch_camera_btn) {
            EventBus.getBus().post(new ChangeCameraLensEvent());
        } else if (v.getId() == R.id.switch_call_btn) {
            // Re-fetches the chat before acting and stores it as mChat. An ongoing call and a host
            // refusal each show a toast; otherwise a request is sent only if the ten-second
            // cooldown tag is not "no".
            ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> comments) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                mChat = chat;
                                if (chat.hasExtraInfo("callaccountid") && !chat.getExtraInfo("callaccountid").equals("0")) {
                                    Toast.makeText(mActivity, "On Call.", Toast.LENGTH_SHORT).show();
                                } else if (chat.hasExtraInfo("allowcallin") && chat.getExtraInfo("allowcallin").equals("0")) {
                                    Toast.makeText(mActivity, "Host Not Allow Call-In.", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (switchCallBtn.getTag() != null && switchCallBtn.getTag().toString().equals("no")) {
                                        Toast.makeText(mActivity, "Please wait for a moment.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        sendCallComment();
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Proceeds only when SystemUtil.requestFloatWindowPermission returns true. It posts the call
     * request, marks the button with tag "no", and starts a thread that sleeps ten seconds and
     * then messages the handler to clear the tag. A second press inside that window therefore
     * shows the wait toast. If the sleep is interrupted, no message is sent and the tag stays
     * "no".
     */
    private void sendCallComment() {
        if (SystemUtil.requestFloatWindowPermission(mActivity)) {
            EventBus.getBus().post(new SendCallComment());
            switchCallBtn.setTag("no");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(10 * 1000);
                        handler.sendEmptyMessage(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    // region 音频相关

    private MusicPlayInterface mMisPlayService;
    /**
     * Tracks offered in the music dialog; index i corresponds to the i-th radio button in
     * radioButtons.
     */
    LinkedList<AudioEntry> musicList = new LinkedList<>();
    private List<RadioButton> radioButtons;
    /**
     * Mirrors the dialog's call-in toggle. It is overwritten from the server value each time
     * addNewBackgroundMusic opens the dialog.
     */
    boolean isAllowCallIn = false;
    /**
     * Guards the one-time call button setup in bindData.
     */
    private boolean isFirstTimeEnter = true;

    /**
     * Builds and shows the background-music dialog: a volume bar, a call-in toggle, up to five
     * track buttons and an "add new" link to local audio. The dialog is kept in the show field so
     * its listeners can close it.
     */
    private void addNewBackgroundMusic(boolean isAllowCall) {
        isAllowCallIn = isAllowCall;
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_music_list, null);
        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.rg_music_choose);
        RadioButton rb_music_choose_btn_1 = (RadioButton) dialogView.findViewById(R.id.rb_music_choose_btn_1);
        RadioButton rb_music_choose_btn_2 = (RadioButton) dialogView.findViewById(R.id.rb_music_choose_btn_2);
        RadioButton rb_music_choose_btn_3 = (RadioButton) dialogView.findViewById(R.id.rb_music_choose_btn_3);
        RadioButton rb_music_choose_btn_4 = (RadioButton) dialogView.findViewById(R.id.rb_music_choose_btn_4);
        RadioButton rb_music_choose_btn_5 = (RadioButton) dialogView.findViewById(R.id.rb_music_choose_btn_5);
        final TextView tv_add_new = (TextView) dialogView.findViewById(R.id.tv_add_new);
        ImageView iv_voice_icon = (ImageView) dialogView.findViewById(R.id.iv_voice_icon);
        final ImageView allow_call_icon = (ImageView) dialogView.findViewById(R.id.allow_call_icon);
        final TextView tv_allow_call = (TextView) dialogView.findViewById(R.id.tv_allow_call);
        final RelativeLayout rl_allow_call = (RelativeLayout) dialogView.findViewById(R.id.rl_allow_call);

        allow_call_icon.setColorFilter(isAllowCallIn ? Color.GREEN : Color.GRAY);
        tv_allow_call.setTextColor(isAllowCallIn ? Color.GREEN : Color.GRAY);

        iv_voice_icon.setColorFilter(Color.BLACK);
        RangeSeekBar seekBar = (RangeSeekBar) dialogView.findViewById(R.id.music_select_bar);
        // The bar starts at the last chosen volume. Its lower value becomes the new volume and is
        // applied at once when the service is bound; num is also reapplied on every service
        // connect.
        seekBar.setValue(num);
        seekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                num = min;
                if (mMisPlayService != null) {
                    mMisPlayService.setVolume(num);
                }
            }
        });
        rl_allow_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Toggling call-in rewrites the chat's whole extra-info string with allowcallin
                // flipped. Each entry becomes "#key=value " or "#key " with a trailing space. For
                // example, {allowcallin=1, callaccountid=0} yields "#allowcallin=0
                // #callaccountid=0 ", in whatever order the HashMap iterates.
                List<NameValue> nameValues = NameValue.list();
                Map<String, String> map = new HashMap<String, String>();
                map.putAll(mChat.parseExtraInfo());
                map.put("allowcallin", !isAllowCallIn ? "1" : "0");
                StringBuffer buffer = new StringBuffer();
                for (String key : map.keySet()) {
                    String v = map.get(key);
                    if (!TextUtils.isEmpty(v)) {
                        buffer.append("#" + key + "=" + v);
                    } else {
                        buffer.append("#" + key);
                    }
                    buffer.append(" ");
                }
                String content = buffer.toString();
                nameValues.add(new NameValue("extrainfo", content));
                nameValues.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nameValues, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    // The local flag flips only after the server reports success,
                                    // so the icon, the text colour and the posted AllowCallInEvent
                                    // follow the saved value.
                                    isAllowCallIn = !isAllowCallIn;
                                    allow_call_icon.setColorFilter(isAllowCallIn ? Color.GREEN : Color.GRAY);
                                    tv_allow_call.setTextColor(isAllowCallIn ? Color.GREEN : Color.GRAY);
                                    EventBus.getBus().post(new AllowCallInEvent(isAllowCallIn));
                                }

                            }
                        });
                    }
                });

            }
        });
        // The list is refilled in a fixed order on every dialog, so index i always names the
        // button bound to musicList index i.
        if (radioButtons == null) {
            radioButtons = new ArrayList<>();
        }
        radioButtons.clear();
        radioButtons.add(rb_music_choose_btn_1);
        radioButtons.add(rb_music_choose_btn_2);
        radioButtons.add(rb_music_choose_btn_3);
        radioButtons.add(rb_music_choose_btn_4);
        radioButtons.add(rb_music_choose_btn_5);

        changeMusicListState();
        // Checking button i plays musicList entry i and passes whether i was already the current
        // position, then records i and closes the dialog. With the initial currentPosition of 5,
        // the first pick always passes false.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rb_music_choose_btn_1) {
                    playBackgroundMusic(musicList.get(0), (currentPosition == 0));
                    currentPosition = 0;
                } else if (checkedId == R.id.rb_music_choose_btn_2) {
                    playBackgroundMusic(musicList.get(1), (currentPosition == 1));
                    currentPosition = 1;
                } else if (checkedId == R.id.rb_music_choose_btn_3) {
                    playBackgroundMusic(musicList.get(2), (currentPosition == 2));
                    currentPosition = 2;
                } else if (checkedId == R.id.rb_music_choose_btn_4) {
                    playBackgroundMusic(musicList.get(3), (currentPosition == 3));
                    currentPosition = 3;
                } else if (checkedId == R.id.rb_music_choose_btn_5) {
                    playBackgroundMusic(musicList.get(4), (currentPosition == 4));
                    currentPosition = 4;
                }
                show.dismiss();
            }
        });

        // Closes the music dialog before opening the local audio browser, so only one of the two
        // dialogs is shown at a time.
        tv_add_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
                showLocalMusicList();
            }
        });

        final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        dialog.setView(dialogView);
        dialog.create();
        // The show field is assigned here, after the listeners that dismiss it were attached;
        // those listeners only run on user input after the dialog is shown.
        show = dialog.show();
        show.setCanceledOnTouchOutside(true);
    }

    /**
     * Shows one radio button per track in musicList. The current track shows the pause icon and
     * "playing" text while the service is playing, or the play icon and "pause" text otherwise, in
     * red. Other tracks show their plain name in the normal text colour.
     */
    private void changeMusicListState() {
        for (int i = 0; i < musicList.size(); i++) {
            radioButtons.get(i).setVisibility(View.VISIBLE);
            if (currentPosition == i) {
                if (mMisPlayService.isPlaying()) {
                    radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_pose);
                    radioButtons.get(i).setText(musicList.get(i).fileName + " < playing...>");
                } else {
                    radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_play);
                    radioButtons.get(i).setText(musicList.get(i).fileName + " < pause...>");
                }
                radioButtons.get(i).setTextColor(mActivity.getResources().getColor(R.color.cupid_red));
            } else {
                radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_play);
                radioButtons.get(i).setText(musicList.get(i).fileName);
                radioButtons.get(i).setTextColor(mActivity.getResources().getColor(R.color.text_content_black));
            }
        }
    }

    /**
     * Opens the local audio browser at page 1 and starts loading that page before showing the
     * dialog. Later pages come from the scroll listener.
     */
    private void showLocalMusicList() {
        // 创建一个view，并且将布局加入view中
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_list, null);
        mRvAudio = (RecyclerView) contentView.findViewById(R.id.list_view);
        // must  set LayoutManager
        mRvAudio.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvAudio.addOnScrollListener(mRvScrollListener);

        mPage = 1;
        new GetAudiosTask(mActivity).execute();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        builder.setView(contentView);
        builder.create();
        musicChoosedialog = builder.show();

        musicChoosedialog.setCanceledOnTouchOutside(true);
    }

    private RecyclerView mRvAudio;
    private int mPage = 1;
    /**
     * Number of audio entries requested per page from the local audio query.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Cleared by GetAudiosTask when a page comes back empty; the scroll listener stops requesting
     * pages while it is false.
     */
    private boolean mHasMore = true;
    /**
     * Index of the current track in musicList. The initial 5 lies outside the five buttons' range
     * 0–4, so no row starts marked as current.
     */
    private int currentPosition = 5;
    /**
     * Last chosen volume, taken from the seek bar's lower value.
     */
    private float num = 1f;

    private RecyclerView.OnScrollListener mRvScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Loads the next page when scrolling stops at the bottom of the list, and stops once a
            // page comes back empty. Each page replaces the adapter rather than appending to it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    !recyclerView.canScrollVertically(1) && mHasMore) {
                // mPage is advanced before the task starts because doInBackground reads it when
                // the task runs.
                mPage++;
                new GetAudiosTask(mActivity).execute();
            }
        }
    };

    /**
     * Flips the entry's playing flag and passes its URL to the service. isMe tells the service
     * whether this is the same track as the previous pick.
     */
    private void playBackgroundMusic(AudioEntry entry, boolean isMe) {
        entry.isPlaying = !entry.isPlaying;
        mMisPlayService.changePlayState(Uri.parse(entry.fileUrl), isMe);
    }

    /**
     * Holds the service reference only while connected; mMisPlayService is reset to null on
     * disconnect.
     */
    private ServiceConnection mMisSerciveConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMisPlayService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMisPlayService = ((LocalMusicPlayService.LocalMusicPlayBinder) service).getService();
            // Applies the stored volume as soon as the service is available, so a level chosen
            // earlier takes effect.
            mMisPlayService.setVolume(num);
        }
    };

    /**
     * Lists one page of local audio, showing artist and file name for each entry, with the per-row
     * play icon hidden.
     */
    class AudioInfoAdapter extends RecyclerView.Adapter<AudioInfoAdapter.AudioInfoViewHolder> {

        List<AudioEntry> audioList;
        LayoutInflater layoutInflater;

        AudioInfoAdapter(Context context, List<AudioEntry> audioList) {
            this.audioList = audioList;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public void onBindViewHolder(AudioInfoViewHolder holder, int position) {
            AudioEntry audioEntry = audioList.get(position);
            holder.tvArtist.setText(audioEntry.artist);
            holder.tvFileName.setText(audioEntry.fileName);
            // Each holder owns one listener that is re-pointed at the bound entry, so a recycled
            // row acts on the entry it currently displays.
            holder.itemClickListener.setItemHolder(audioEntry);
        }

        @Override
        public AudioInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AudioInfoViewHolder(layoutInflater.inflate(R.layout.listitem_audio_info, parent, false));
        }

        class AudioInfoViewHolder extends RecyclerView.ViewHolder {
            TextView tvFileName;
            TextView tvArtist;
            ImageView ivPlay;
            OnItemClickListener itemClickListener;

            AudioInfoViewHolder(View itemView) {
                super(itemView);
                tvFileName = (TextView) itemView.findViewById(R.id.tv_file_name);
                tvArtist = (TextView) itemView.findViewById(R.id.tv_artist);
                ivPlay = (ImageView) itemView.findViewById(R.id.iv_play);
                ivPlay.setVisibility(View.GONE);
                itemClickListener = new OnItemClickListener();
                itemView.setOnClickListener(itemClickListener);
            }
        }

        class OnItemClickListener implements View.OnClickListener {
            AudioEntry audioEntry;

            void setItemHolder(AudioEntry audioEntry) {
                this.audioEntry = audioEntry;
            }

            @Override
            public void onClick(View v) {
                // Tapping a row toggles play and pause on the service, saves the entry through
                // CacheUtils.setMusicData, takes currentPosition from the cache and closes the
                // browser. The next music dialog reloads musicList from that cache, so the chosen
                // track appears there.
                if (audioEntry.isPlaying) {
                    mMisPlayService.pause();
                    audioEntry.isPlaying = false;
                } else {
                    audioEntry.isPlaying = true;
                    mMisPlayService.play(Uri.parse(audioEntry.fileUrl));
                }
                CacheUtils.setMusicData(audioEntry);
                currentPosition = CacheUtils.getMusicCurrentPosition(audioEntry);
                musicChoosedialog.dismiss();
            }
        }

    }

    private AlertDialog musicChoosedialog;

    /**
     * Loads page mPage of size PAGE_SIZE off the main thread; onPostExecute runs on the UI thread
     * and installs the result in mRvAudio.
     */
    private class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {
        Context context;

        GetAudiosTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<AudioEntry> doInBackground(Void... params) {
            return com.garmeren.android.utils.GetAudiosTask.getLocalAudioes(context, mPage, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(List<AudioEntry> audioEntries) {
            super.onPostExecute(audioEntries);

            // A null or empty page stops further paging and leaves the current adapter on screen.
            // A non-empty page replaces the previous page's adapter.
            if (audioEntries == null || audioEntries.isEmpty()) {
                mHasMore = false;
                return;
            }
            AudioInfoAdapter audioInfoAdapter = new AudioInfoAdapter(context, audioEntries);
            mRvAudio.setAdapter(audioInfoAdapter);
        }
    }

    private AlertDialog show;

    /**
     * Liked means selected with a red tint; not liked means unselected with a white tint.
     */
    public void updateLikeState(boolean like) {
        likeBtn.setSelected(like);
        likeBtn.setColorFilter(like ? Color.RED : Color.WHITE);
    }

    /**
     * Must follow initView, because gpsBtn is dereferenced here. It seeds the GPS toggle, the
     * comment flag, the filter and the record mode.
     */
    public void setParams(boolean selected, boolean canComment, int filter, int recordMode){
        gpsBtn.setSelected(selected);
        this.canComment = canComment;
        this.filter = filter;
        this.recordMode = recordMode;
    }

    public void setVisible(int i) {
        mContentView.setVisibility(i);
    }

    /**
     * Each filter name's position in the string array becomes its option code; for example, three
     * names give codes 0, 1 and 2. The chosen code is stored in filter and posted as a
     * ChangeFilterEvent.
     */
    private void showFilterList() {
        List<NameValue> items = NameValue.list();
        String[] names = mActivity.getResources().getStringArray(R.array.camera_filter_names);
        int index = 0;
        for (String name : names) {
            items.add(new NameValue(name, index++));
        }

        OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int idx) {
                filter = idx;
                EventBus.getBus().post(new ChangeFilterEvent(idx));
            }
        });
    }

    private boolean isVoiceOff = false;

    /**
     * Saves the music list to file before pausing playback and clearing the cache, so the saved
     * list is the one that was cached. Pausing needs a bound service; pass true only when the
     * helper will not be used again, since this unbinds the connection made in the constructor.
     */
    public void stopAudio(boolean needUnBind) {
        CacheUtils.setMusicDataToFile(mActivity);
        mMisPlayService.pause();
        if (needUnBind) {
            mActivity.unbindService(mMisSerciveConn);
        }
        CacheUtils.clearCache();
    }

    /**
     * Unboxing a null callState throws NullPointerException. A value of 1 shows the green accept
     * state; any other value shows the black background.
     */
    public void isAllowCallIn(Long callState) {
        switchCallBtn.setImageResource(R.mipmap.call_accept);
        switchCallBtn.setBackgroundResource(callState.intValue() == 1 ? R.drawable.oval_green : R.drawable.oval_black_20);
    }

    /**
     * When isCurrent is true and the current user owns the chat, the extra info is rewritten with
     * callaccountid set to "0" and the server result is ignored; other users just see the green
     * accept state. When isCurrent is false, the caller's profile is loaded and the button shows
     * either the red hang-up state, when the caller is the current user, or the caller's avatar.
     */
    public void isCallCancel(boolean isCurrent, final Long accountId) {
        if (isCurrent) {
            if (AppConfiguration.get().ACCOUNT_ID.intValue() == mChat.getAccountId().longValue()) {
                List<NameValue> nameValues = NameValue.list();
                Map<String, String> map = new HashMap<String, String>();
                map.putAll(mChat.parseExtraInfo());
                map.put("callaccountid", "0");
                // Same "#key=value " serialization as the call-in toggle; only the callaccountid
                // entry changes.
                StringBuffer buffer = new StringBuffer();
                for (String key : map.keySet()) {
                    String v = map.get(key);
                    if (!TextUtils.isEmpty(v)) {
                        buffer.append("#" + key + "=" + v);
                    } else {
                        buffer.append("#" + key);
                    }
                    buffer.append(" ");
                }
                String content = buffer.toString();
                nameValues.add(new NameValue("extrainfo", content));
                nameValues.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nameValues, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {

                    }
                });
            } else {
                switchCallBtn.setBackgroundResource(R.drawable.oval_green);
                switchCallBtn.setImageResource(R.mipmap.call_accept);

            }

        } else {
            // The id is narrowed to int before being boxed again as a Long, so an id outside the
            // int range is sent as its low 32 bits.
            UserProxy.getInstance().getProfile(Long.valueOf(accountId.intValue()), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                if (accountId.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                                    switchCallBtn.setImageResource(R.mipmap.call_hangup);
                                    switchCallBtn.setBackgroundResource(R.drawable.oval_red);
                                } else {
                                    switchCallBtn.setBackgroundResource(R.drawable.oval_black_20);
                                    FaceLoader.load(mActivity, event.AccountID,
                                            Util.getShortName(event.FirstName,
                                                    event.LastName), Util.getBackgroundColor(event.AccountID), switchCallBtn.getLayoutParams().width, switchCallBtn);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Only users other than the chat's owner get the call button reset to the green accept state;
     * for the owner nothing changes.
     */
    public void changeCallState() {
        if (mChat.getAccountId().intValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
            switchCallBtn.setImageResource(R.mipmap.call_accept);
            switchCallBtn.setBackgroundResource(R.drawable.oval_green);
        }

    }

    // endregion
}
