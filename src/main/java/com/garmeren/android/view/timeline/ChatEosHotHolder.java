/*
 * Renders one timeline card for a Chat whose Message may hold a JSON news payload. The card shows
 * the author, title, description with a link, up to four media tiles, an audio row, and like,
 * forward and comment counters. bindData resets the per-item fields. It then treats the chat as
 * the story itself, or, for a forward, resolves the forwarder's profile before fetching the
 * original story through ChainUtil. Most data arrives through asynchronous ChainUtil and proxy
 * callbacks, and identity checks against initChat or mChat drop answers that arrive after the
 * holder was rebound. The click listeners wired in the constructor read whatever the latest bind
 * stored, and voice playback state arrives as event-bus messages between construction and
 * onDestroy.
 */
package com.garmeren.android.view.timeline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.RefreshVoiceProgressEvent;
import com.garmeren.android.events.StoryResendSuccess;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View holder bound to a Chat; mActivity, used throughout for strings, dialogs and runOnUiThread,
 * is inherited from BaseViewHolder rather than declared here.
 */
public class ChatEosHotHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatEosHotHolder";
    public Event event;
    private final LinearLayout llViewControl;
    private final ImageView userIcon;
    public TextView timeView;
    public TextView titleView;
    private final TextView tvTotalComment;
    private final TextView tvTotalForward;
    private final TextView tvTotalLike;
    private final ImageView ivUserLike;
    private final LinearLayout llForwardView;
    private final TextView tipForwardName;
    private final CardView cvTitleView;
    private final TextView messageView;
    private final RelativeLayout tipFailed;
    private final ImageView ivForwardView;

    /**
     * Parsed payload of the story on screen; it is assigned only after ChainUtil.isJson accepts
     * the Message, and the share button, loadImageView and loadContent all read it.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * The story actually displayed: the bound chat itself, or for a forward the original fetched
     * from the chain, and null until that fetch succeeds; most click handlers test it so taps
     * before loading do nothing.
     */
    private Chat mChat;
    /**
     * Author profile of the displayed story, filled by loadIcon or by the avatar click lookup and
     * cleared on every bind; the like button and the message view need it to be set.
     */
    private Event mProfile;

    /**
     * Most recently started ThumbLoader, replaced each time a tile starts a frame grab; a loader
     * sets this back to null when its run method finishes and to itself when load starts its
     * thread.
     */
    private ThumbLoader loader;
    /**
     * Set only by setTileWidth, together with coverHeight, which is three quarters of it; every
     * media tile size is this width or coverHeight, or one of their halves, so both stay 0 until
     * setTileWidth runs.
     */
    private int tileWidth;
    private int coverHeight;
    private final LinearLayout llViewLayout;

    private String linkUrl;
    private final ImageView shareItem;
    /**
     * The chat handed to the latest bindData; asynchronous callbacks compare it by identity with
     * the chat they were started for, and the more-menu, share and delete actions read it.
     */
    private Chat initChat;
    private final ImageView playVoice;
    /**
     * Audio URL taken from the payload in loadContent; the play button and both bus handlers act
     * only while it is non-empty.
     */
    private String audioUrl;
    private final LinearLayout voiceTile;
    private final ProgressBar exoProgress;
    private final TextView durationView;
    private TextView fromView;

    /**
     * Finds every child view once and wires all click listeners; the listeners read holder fields
     * when tapped, so they always act on the data of the most recent bind rather than on anything
     * captured here.
     */
    public ChatEosHotHolder(View itemView) {
        super(itemView);

        fromView = (TextView) itemView.findViewById(R.id.from_text_view);
        llViewControl = (LinearLayout) itemView.findViewById(R.id.ll_view_control);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);

        tvTotalComment = (TextView) itemView.findViewById(R.id.tv_total_comment);
        tvTotalForward = (TextView) itemView.findViewById(R.id.tv_total_forward);
        tvTotalLike = (TextView) itemView.findViewById(R.id.tv_total_like);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);

        llForwardView = (LinearLayout) itemView.findViewById(R.id.ll_forward_view);
        tipForwardName = (TextView) itemView.findViewById(R.id.tip_forward_name);

        cvTitleView = (CardView) itemView.findViewById(R.id.cv_title_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        tipFailed = (RelativeLayout) itemView.findViewById(R.id.tip_failed_view);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        playVoice = (ImageView) itemView.findViewById(R.id.play_voice);
        voiceTile = (LinearLayout) itemView.findViewById(R.id.voice_tile);
        exoProgress = (ProgressBar) itemView.findViewById(R.id.exo_progress);
        durationView = (TextView) itemView.findViewById(R.id.duration_view);

        llViewLayout = (LinearLayout) itemView.findViewById(R.id.ll_view_layout);
        shareItem = (ImageView) itemView.findViewById(R.id.share_item);
        // The forward icon starts unselected and untinted; selected means the current account has
        // already forwarded the story, which loadForwardAndComments and the forward click both
        // set.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        // Registration lets the bus deliver VoiceStopEvent and RefreshVoiceProgressEvent to the
        // two @Subscribe methods below; onDestroy removes it again.
        EventBus.getBus().register(this);

        ImageView moreView = (ImageView) itemView.findViewById(R.id.iv_more);

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because && binds tighter than ||, this proceeds when a profile is already known,
                // or when a story is bound and the follow contract id is configured.
                if (mProfile != null || mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)) {
                    if (mProfile != null) ActivityHelper.goEvent(mActivity, mProfile);
                    else {
                        // Without a cached profile, the author's m_LastName is passed as the chain
                        // account name, the resulting numeric id is used to fetch the profile, and
                        // a successful answer is cached in mProfile before the profile screen
                        // opens, so a second tap skips the lookup.
                        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
                            @Override
                            public void callback(boolean success, String id, String name) {
                                if (success && !TextUtils.isEmpty(id)) {
                                    UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                                        @Override
                                        public void callback(Event event) {
                                            // The profile callback is switched onto the UI thread
                                            // before touching mProfile or starting the activity;
                                            // ret == 1 together with a non-null event is what this
                                            // code treats as success.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret == 1 && event != null) {
                                                        mProfile = event;
                                                        ActivityHelper.goEvent(mActivity, mProfile);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The private key is stored per app in a storage named from APP, under a key built
                // from ACCOUNT_ID, and it is read as an empty string when nothing is stored; it is
                // then passed into the chain calls below.
                final PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                final List<NameValue> options = new ArrayList<>();
                // When the bound item's author account equals the current account, the menu offers
                // only delete with code 1; for a forward, initChat.m_LastName may already have
                // been replaced by the forwarder's profile LastName in loadFrowardInfo.
                if (initChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                    NameValue value = new NameValue(mActivity.getString(R.string.delete), 1);
                    options.add(value);
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int code) {
                            if (code == 1) {
                                // Deletion is addressed by initChat's onchain extra info and
                                // title, so for a forward it targets the forwarding entry rather
                                // than the original story held in mChat.
                                ChainUtil.deleteStory(initChat.getExtraInfo("onchain"), AppConfiguration.get().EOS_ACCOUNT_NAME, initChat.getTitle(), pvk, new StateCallback() {
                                    @Override
                                    public void callback(boolean ret) {
                                        if (ret) {
                                            Toast.makeText(mActivity, "deleted successful", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mActivity, "delete failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if (mChat != null) {
                    // Already following: offer unfollow (and messaging for followers); otherwise offer follow
                    ChainUtil.isFollowing(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                        @Override
                        public void callback(boolean ret) {
                            if (ret) {
                                // Already following leads to a second query that decides whether
                                // messaging is offered; codes used across this menu are 1 delete,
                                // 2 follow, 3 unfollow and 4 message.
                                ChainUtil.isFollower(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                                    @Override
                                    public void callback(boolean b) {
                                        // The options list was created fresh in onClick and is
                                        // filled inside the callback, so each tap starts from an
                                        // empty list and shows the dialog only once the chain
                                        // answers.
                                        NameValue value = new NameValue(mActivity.getString(R.string.unfollow), 3);
                                        options.add(value);
                                        if (b) {//判断好友关系，只有好友关系才能聊天
                                            NameValue value2 = new NameValue(mActivity.getString(R.string.send_message), 4);
                                            options.add(value2);
                                        }

                                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                            @Override
                                            public void onOptionSelected(int code) {
                                                if (code == 3) {
                                                    // The boolean passed to sendFollowApi is true here
                                                    // for unfollow and false in the follow branch below;
                                                    // the only feedback is a toast, and the menu is
                                                    // rebuilt from chain state on the next tap.
                                                    ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, true, new StateCallback() {
                                                        @Override
                                                        public void callback(boolean ret) {
                                                            if (ret) {
                                                                Toast.makeText(mActivity, "successful", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else if (code == 4) {//私信
                                                    // Opens the message screen for the author under the
                                                    // follow contract, with an empty final argument.
                                                    EosMessageActivity.go(mActivity, AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, "");
                                                }

                                            }
                                        });
                                    }
                                });
                            } else {
                                NameValue value = new NameValue(mActivity.getString(R.string.follow), 2);
                                options.add(value);
                                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                    @Override
                                    public void onOptionSelected(int code) {
                                        if (code == 2) {
                                            ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, false, new StateCallback() {
                                                @Override
                                                public void callback(boolean ret) {
                                                    if (ret) {
                                                        Toast.makeText(mActivity, "followed successful", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(mActivity, "follow failed", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null && mProfile != null) {
                    final PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                    final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // Sends the inverse of the icon's current selected state, so selected means
                    // liked; the icon flips only after the chain reports success. Example: an
                    // unliked, untinted icon sends true and, on success, turns red and selected.
                    // Likes are keyed by mChat.getTitle().
                    ChainUtil.setLikeApi(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.getTitle(), pvk, !ivUserLike.isSelected(), "", new StateCallback() {
                        @Override
                        public void callback(boolean b) {
                            if (b) {
                                // The flip reads the selected state at callback time, so the icon
                                // mirrors the request only if no other change landed in between.
                                if (ivUserLike.isSelected()) {
                                    ivUserLike.setColorFilter(null);
                                    ivUserLike.setSelected(false);
                                } else {
                                    ivUserLike.setColorFilter(Color.RED);
                                    ivUserLike.setSelected(true);
                                }
                            }
                        }
                    });
                }
            }
        });

        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean != null) {
                    // Uses the same forward test as bindData: a forward shares the original
                    // story's id held in Address, any other chat shares its own title.
                    final String trID = !TextUtils.isEmpty(initChat.Address) && TextUtils.isEmpty(initChat.Message) ? initChat.Address : initChat.getTitle();
                    final List<NameValue> options = NameValue.list();
                    // Builds the form fields for chatApi: a type code, extrainfo in the form
                    // "#trID=<id> #onchain=<value>", the optional title, message, pageurl and
                    // fileurl copied from the payload only when non-empty, and a tmp field
                    // carrying the current millisecond time.
                    final NameValue type = new NameValue("type", 83);
                    options.add(type);
                    NameValue nvExtraInfo = new NameValue("extrainfo", "#trID=" + trID + " #onchain=" + initChat.getExtraInfo("onchain"));
                    options.add(nvExtraInfo);
                    if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                        NameValue nvTitle = new NameValue("title", eosHotNewsBean.getTitle());
                        options.add(nvTitle);
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        NameValue nvMessage = new NameValue("message", eosHotNewsBean.getDescription());
                        options.add(nvMessage);
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        NameValue nvPageurl = new NameValue("pageurl", eosHotNewsBean.getVideo_url());
                        options.add(nvPageurl);
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        NameValue nvFileurl = new NameValue("fileurl", eosHotNewsBean.getImage_url());
                        options.add(nvFileurl);
                    }

                    final NameValue nameValue = new NameValue("tmp", System.currentTimeMillis());
                    options.add(nameValue);

                    // A fixed chat id is used when vchatid is null. On success a second call,
                    // newShareItem, registers the new chat for sharing, and only when both answers
                    // report ret == 1 with non-null chats is the system share started.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().vchatid == null ? 2046552L : AppConfiguration.get().vchatid, null, options, new ChatCallback() {
                        @Override
                        public void callback(Chat chat) {
                            if (ret == 1 && chat != null) {
                                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                    @Override
                                    public void callback(Chat shareChat, List<Comment> comments) {
                                        if (ret == 1 && shareChat != null) {
                                            // The entry prefers the new chat's Title and falls
                                            // back to its Message, passes FileUrl only when
                                            // non-empty, and decodes the launcher icon as its
                                            // bitmap; all of this runs on the callback's thread,
                                            // and only sendShare is posted to the UI thread.
                                            final ShareEntry entry = new ShareEntry(5, "shared From(" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, shareChat.getShareUrl(), !TextUtils.isEmpty(chat.FileUrl) ? chat.FileUrl : null, chat.getAccountName(), "", chat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ShareHelper.sendShare(mActivity, entry);
                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        }
                    });

                }
            }
        });

        tipFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tip shown for Type 404 items sends the story again with its Message
                // and FileUrl, or PageUrl when FileUrl is empty; nothing is sent when no private
                // key is stored.
                PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                if (!TextUtils.isEmpty(pvk))
                    ChainUtil.sendStory(mChat.getExtraInfo("onChain"), mChat.m_LastName, mChat.Message, TextUtils.isEmpty(mChat.FileUrl) ? mChat.PageUrl : mChat.FileUrl, pvk, new StateCallback() {
                        @Override
                        public void callback(boolean success) {
                            if (success) {
                                // On success the StoryResendSuccess event tells other bus
                                // subscribers which chat was sent again.
                                EventBus.getBus().post(new StoryResendSuccess(mChat));
                                Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            }
        });

        llViewControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 404 items show the tip view instead of opening the detail screen.
                if (mChat != null && mChat.Type != 404)
                    EosStoryItemActivity.go(mActivity, mChat);
            }
        });

        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message text additionally waits for mProfile, so it opens the detail screen
                // only after loadIcon has resolved the author.
                if (mChat != null && mChat.Type != 404 && mProfile != null)
                    EosStoryItemActivity.go(mActivity, mChat);
            }
        });

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding is allowed once per story: a selected icon blocks the tap. The call
                // posts a comment whose text fields are empty, which loadForwardAndComments counts
                // as a forward. On success only the icon changes; the forward counter updates on
                // the next bind.
                if (mChat != null && mChat.Type != 404 && !ivForwardView.isSelected()) {
                    PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                    final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", "", pvk, new StateCallback() {
                        @Override
                        public void callback(boolean ret) {
                            if (ret) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                Toast.makeText(mActivity, "forward success", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        playVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the pause image and tags the button with the URL before starting the
                // service. The tag marks this holder as the one playing; whenVoiceProgressChanged
                // requires it and whenVoiceStop clears it.
                if (!TextUtils.isEmpty(audioUrl)) {
                    playVoice.setImageResource(R.mipmap.zorro_pose);
                    playVoice.setTag(audioUrl);
                    Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("action", 0);
                    itemView.getContext().startService(intent);
                }
            }
        });

    }

    @Override
    public void bindData(final Chat chat) {
        // mChat and mProfile are cleared so that taps during loading do nothing and late callbacks
        // for the previous item fail their identity checks.
        initChat = chat;
        mChat = null;
        mProfile = null;
        // Type 404 items show the tip view that sends the story again; all other types hide it.
        if (chat.Type == 404) {
            tipFailed.setVisibility(View.VISIBLE);
        } else {
            tipFailed.setVisibility(View.GONE);
        }
        // A chat with an Address but no Message is a forward. Address then holds the original
        // story's id, and mChat stays null until that original has been fetched. Otherwise the
        // chat itself is the story.
        if (!TextUtils.isEmpty(chat.Address) && TextUtils.isEmpty(chat.Message)) {
            // The forward banner stays hidden until loadFrowardInfo resolves the forwarder; the
            // media, text and counters are filled later, once loadOriginalItem has fetched the
            // original.
            loadFrowardInfo(chat);
        } else {
            mChat = chat;
            llForwardView.setVisibility(View.GONE);
            // loadIcon, loadLike and loadForwardAndComments each start their own asynchronous
            // lookup, so the avatar, like state and counters can appear in any order.
            loadIcon(chat);
            loadLike(chat);
            loadForwardAndComments(chat);

            // Only a JSON message fills the media and text views. The payload must be parsed
            // first, because loadImageView and loadContent both read eosHotNewsBean.
            if (!TextUtils.isEmpty(chat.Message) && ChainUtil.isJson(chat.Message)) {
                Gson gson = new Gson();
                eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
                loadImageView();
                loadContent(chat);
            }
        }
    }

    /**
     * Image URLs come first and video URLs after, each comma-split, and the list size picks a
     * one-, two-, three- or four-cell layout. Example: image_url "a,b" with video_url "c" gives
     * [a, b, c] and the triple layout, with a in the tall left cell.
     */
    private void loadImageView() {

        final List<String> urls = new ArrayList<>();

        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().length() > 0) {
            if (eosHotNewsBean.getImage_url().contains(",")) {
                urls.addAll(Arrays.asList(eosHotNewsBean.getImage_url().split(",")));
            } else {
                urls.add(eosHotNewsBean.getImage_url());
            }
        }

        if (eosHotNewsBean.getVideo_url() != null && eosHotNewsBean.getVideo_url().length() > 0) {
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                urls.addAll(Arrays.asList(eosHotNewsBean.getVideo_url().split(",")));
            } else {
                urls.add(eosHotNewsBean.getVideo_url());
            }
        }

        if (urls.size() > 0) {
            View v;
            // The media card is visible whenever any URL exists and hidden in the else branch at
            // the end; each case removes the old children before inflating its own layout, so
            // tiles from an earlier bind don't remain.
            cvTitleView.setVisibility(View.VISIBLE);
            switch (urls.size()) {
                case 1:
                    llViewLayout.removeAllViews();
                    v = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                    RoundedImageView roundImgSimple = (RoundedImageView) v.findViewById(R.id.round_img_simple);


                    // Each cell's listener captures the final urls list, so a tap plays the URL at
                    // that cell's index even after a later bind.
                    roundImgSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(0));
                        }
                    });

                    // A URL counts as an image when it occurs as a substring of the raw image_url
                    // string, so "x.jpg" matches image_url "x.jpg,y.jpg". Images load through
                    // Glide with centerCrop and the shadow drawable on error; everything else goes
                    // through a ThumbLoader frame grab.
                    if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                        DrawableTypeRequest<String> typeRequest = Glide.with(mActivity).load(urls.get(0));
                        typeRequest.centerCrop().error(R.mipmap.shadow).override(tileWidth, coverHeight / 2).into(roundImgSimple);
                    } else if (urls.get(0).startsWith("https://youtu.be/")) {
                        YoutubeUtil.extractUrl(mActivity, urls.get(0), new BaseCallback() {
                            @Override
                            public void callback() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            // Stopping the previous loader sets its running flag
                                            // to false, so a frame it grabs later is still cached
                                            // to disk but is not posted into a view this holder
                                            // now uses for something else.
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight / 2);
                                            loader.load();
                                        } else {
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight / 2);
                                            loader.load();
                                        }
                                    }
                                });

                            }
                        });

                    } else {
                        if (loader != null) {
                            loader.triggerStop();
                            loader = null;
                        }
                        loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight / 2);
                        loader.load();
                    }
                    // The single tile spans tileWidth by coverHeight / 2. Example: tileWidth 1080
                    // gives coverHeight 810, so the tile is 1080 by 405.
                    llViewLayout.addView(v, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();

                    break;
                case 2:
                    llViewLayout.removeAllViews();
                    v = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                    RoundedImageView roundImgOne = (RoundedImageView) v.findViewById(R.id.round_img_one);
                    RoundedImageView roundImgTwo = (RoundedImageView) v.findViewById(R.id.round_img_two);

                    roundImgOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(0));
                        }
                    });

                    roundImgTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(1));
                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> typeRequest1 = Glide.with(roundImgOne.getContext()).load(url);
                            // Two cells each get half the width and half the cover height, 540 by
                            // 405 for a 1080 tile, and i chooses the left or right cell.
                            typeRequest1.centerCrop().error(R.mipmap.shadow).override(tileWidth / 2, coverHeight / 2).into(i == 0 ? roundImgOne : roundImgTwo);
                        } else if (url.startsWith("https://youtu.be/")) {
                            int finalPosition = i;
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {

                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // The previous loader is stopped only when its
                                                // ImageView sits in a different view hierarchy, so a
                                                // loader started for a sibling cell of this same
                                                // grid is left to finish.
                                                if (loader != null && loader.imageView.getRootView() != roundImgOne.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView.getRootView() != roundImgOne.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(url, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            }
                                        }
                                    });

                                }
                            });
                        } else {
                            if (loader != null && loader.imageView.getRootView() != roundImgOne.getRootView()) {
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(url, i == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                            loader.load();
                        }
                    }
                    // The two-cell row is added at full tile width and half the cover height,
                    // matching the single-tile case.
                    llViewLayout.addView(v, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;
                case 3:
                    llViewLayout.removeAllViews();
                    v = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                    RoundedImageView roundImgageSimple = (RoundedImageView) v.findViewById(R.id.round_image_simple);
                    RoundedImageView roundImgageDouble = (RoundedImageView) v.findViewById(R.id.round_image_double);
                    RoundedImageView roundImgageTriple = (RoundedImageView) v.findViewById(R.id.round_image_triple);

                    roundImgageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(0));
                        }
                    });

                    roundImgageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(1));
                        }
                    });

                    roundImgageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(2));
                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> typeRequest01 = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            typeRequest01.load(url).centerCrop().error(R.mipmap.shadow);
                            if (i == 0) {
                                // In the triple layout, index 0 fills a tall left cell of
                                // tileWidth / 2 by coverHeight, for example 540 by 810, while
                                // indexes 1 and 2 share the right column at 540 by 405 each.
                                typeRequest01.override(tileWidth / 2, coverHeight).into(roundImgageSimple);
                            } else if (i == 1) {
                                typeRequest01.override(tileWidth / 2, coverHeight / 2).into(roundImgageDouble);
                            } else if (i == 2) {
                                typeRequest01.override(tileWidth / 2, coverHeight / 2).into(roundImgageTriple);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            // The loop index is copied to a local so the asynchronous callback,
                            // which runs after the loop has moved on, still knows which cell it
                            // fills.
                            int finalPosition = i;
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                if (loader != null && loader.imageView.getRootView() != roundImgageSimple.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0)
                                                    loader = new ThumbLoader(result, roundImgageSimple, tileWidth / 2, coverHeight);
                                                else if (finalPosition == 1)
                                                    loader = new ThumbLoader(result, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                else
                                                    loader = new ThumbLoader(result, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView.getRootView() != roundImgageSimple.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0)
                                                    loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                                                else if (finalPosition == 1)
                                                    loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                else
                                                    loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            if (loader != null && loader.imageView.getRootView() != roundImgageSimple.getRootView()) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    // The three- and four-cell grids are added at the full cover height, twice the
                    // height of the one- and two-cell rows.
                    llViewLayout.addView(v, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                case 4:
                    llViewLayout.removeAllViews();
                    v = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                    RoundedImageView roundImageSimple = (RoundedImageView) v.findViewById(R.id.round_image_simple);
                    RoundedImageView roundImageDouble = (RoundedImageView) v.findViewById(R.id.round_image_double);
                    RoundedImageView tripleView = (RoundedImageView) v.findViewById(R.id.round_image_triple);
                    RoundedImageView quarticView = (RoundedImageView) v.findViewById(R.id.round_image_quartic);

                    roundImageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(0));
                        }
                    });

                    roundImageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(1));
                        }
                    });

                    tripleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(2));
                        }
                    });

                    quarticView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(3));
                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> typeRequest02 = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            typeRequest02.load(url).centerCrop().error(R.mipmap.shadow);
                            // In the four-cell layout the Glide path sizes every cell at tileWidth
                            // / 2 by coverHeight / 2, while the frame-grab paths give index 0 the
                            // full coverHeight.
                            typeRequest02.override(tileWidth / 2, coverHeight / 2);
                            if (i == 0) {
                                typeRequest02.into(roundImageSimple);
                            } else if (i == 1) {
                                typeRequest02.into(roundImageDouble);
                            } else if (i == 2) {
                                typeRequest02.into(tripleView);
                            } else {
                                typeRequest02.into(quarticView);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            int finalPosition = i;
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {

                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                if (loader != null && loader.imageView.getRootView() != roundImageSimple.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0)
                                                    loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                else if (finalPosition == 1)
                                                    loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                else if (finalPosition == 2)
                                                    loader = new ThumbLoader(result, tripleView, tileWidth / 2, coverHeight / 2);
                                                else
                                                    loader = new ThumbLoader(result, quarticView, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView.getRootView() != roundImageSimple.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0)
                                                    loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                                else if (finalPosition == 1)
                                                    loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                else if (finalPosition == 2)
                                                    loader = new ThumbLoader(url, tripleView, tileWidth / 2, coverHeight / 2);
                                                else
                                                    loader = new ThumbLoader(url, quarticView, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            }
                                        }
                                    });

                                }
                            });
                        } else {
                            if (loader != null && loader.imageView.getRootView() != roundImageSimple.getRootView()) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                            } else if (i == 2) {
                                loader = new ThumbLoader(url, tripleView, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(url, quarticView, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    llViewLayout.addView(v, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
            }
        } else {
            cvTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Without a link, the description is shown as plain text. With one, a newline and the link
     * text are appended, the link text being a fixed short-link prefix plus the first code from
     * Util.shortUrl when any is returned, or the full link otherwise. Example: description "News"
     * followed by the link text puts the span from index 5 to the end.
     */
    private void loadContent(Chat chat) {
        if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
            messageView.setText(eosHotNewsBean.getDescription());
        } else {
            String des = eosHotNewsBean.getDescription();
            final String linkUrl = eosHotNewsBean.getLink_url();
            SpannableStringBuilder span = new SpannableStringBuilder();
            String[] urls = Util.shortUrl(linkUrl);
            String url = null;
            if (urls.length > 0) {
                url = "http://t.cn/" + urls[0];
            } else {
                url = linkUrl;
            }

            String txt = des + "\n" + url;

            span.append(txt);

            // A tap on the span opens the full linkUrl in BrowserActivity, not the shortened text
            // that is displayed.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    BrowserActivity.goActivity(mActivity, "", linkUrl);
                }
            };

            int color = mActivity.getResources().getColor(R.color.chat_blue);

            // The span starts at the first occurrence of the link text, so if the description
            // already contains that same text, colouring and tapping begin there instead.
            span.setSpan(new ForegroundColorSpan(color), txt.indexOf(url), txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(clickableSpan, txt.indexOf(url), txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is what routes touches on the TextView to its ClickableSpan;
            // without it the link text would be coloured but not respond to taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(span);
        }

        // The audio row appears only when the payload carries an audio URL; audioUrl is not reset
        // in the else branch.
        if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
            audioUrl = eosHotNewsBean.getAudio_url();
            voiceTile.setVisibility(View.VISIBLE);
        } else {
            voiceTile.setVisibility(View.GONE);
        }
        // Shows the payload's create_time formatted by DateUtil.getDataTimeAgo; the title row is
        // hidden when the payload has no title.
        timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), eosHotNewsBean.getCreate_time()));
        if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(eosHotNewsBean.getTitle());
        }
    }


    /**
     * Resolves the forwarder's profile from c.m_LastName, then copies its names and AccountID into
     * initChat and shows the banner: "your retweeted" wording when the forwarder is the current
     * account, the forwarder's first name otherwise. Every failure branch still calls
     * loadOriginalItem, so the original story shows without a banner.
     */
    private void loadFrowardInfo(final Chat c) {
        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, c.m_LastName, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String name) {
                if (success && !TextUtils.isEmpty(id)) {
                    UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When the holder has been rebound, initChat no longer equals
                                    // c and the else branch still calls loadOriginalItem, which
                                    // then returns early on its own identity check, so nothing is
                                    // drawn for the stale item.
                                    if (ret == 1 && event != null && initChat == c) {
                                        initChat.m_FirstName = event.FirstName;
                                        initChat.m_LastName = event.LastName;
                                        if (AppConfiguration.get().EOS_ACCOUNT_NAME.equals(event.LastName)) {
                                            tipForwardName.setText(mActivity.getString(R.string.your) + " " + mActivity.getString(R.string.retweeted));
                                        } else {
                                            tipForwardName.setText(event.FirstName + " " + mActivity.getString(R.string.retweeted));
                                        }
                                        llForwardView.setVisibility(View.VISIBLE);
                                        initChat.AccountID = event.getAccountId();
                                        loadOriginalItem(c);
                                    } else {
                                        loadOriginalItem(c);
                                    }
                                }
                            });

                        }
                    });
                } else
                    loadOriginalItem(c);
            }
        });

    }

    /**
     * Fetches the original story by the forward's Address under its onchain extra info. The first
     * result becomes mChat and gets the same loads as a direct story, while a failed or empty
     * answer shows the deleted-story tip string.
     */
    private void loadOriginalItem(Chat chat) {
        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        //load the original story
        ChainUtil.getStoryItem(chat.getExtraInfo("onchain"), AppConfiguration.get().EOS_ACCOUNT_NAME, chat.Address, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> chats) {
                // An answer for a forward this holder no longer shows is dropped.
                if (initChat != chat) {
                    return;
                }
                if (success && chats.size() > 0) {
                    mChat = chats.get(0);
                    loadIcon(mChat);
                    loadLike(mChat);
                    loadForwardAndComments(mChat);

                    if (ChainUtil.isJson(mChat.Message)) {
                        Gson gson = new Gson();
                        eosHotNewsBean = gson.fromJson(mChat.Message, EosHotNewsBean.class);
                        loadImageView();
                        loadContent(mChat);
                    }
                } else {
                    messageView.setText(R.string.tip_blog_del);
                }
            }
        });
    }


    /**
     * Resets the forward icon, then fetches the story's comments by title. Entries with an empty
     * Message count as forwards and others as comments, and a forward by the current account turns
     * the icon green and selected. Example: entries ["" by me, "hi", "" by another] give 2
     * forwards, 1 comment and a green icon.
     */
    private void loadForwardAndComments(Chat chat) {
        //init forward state
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);

        ChainUtil.getComments(chat.getExtraInfo("onchain"), chat.getTitle(), true, "60", 10000, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> chats) {
                if (success) {
                    int m_Comment = 0;
                    int forwardNum = 0;
                    for (Chat c : chats) {
                        if (TextUtils.isEmpty(c.Message)) {
                            if (c.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                            }
                            forwardNum++;
                        } else {
                            m_Comment++;
                        }
                    }

                    // The tint is cleared again when no forward belonged to the current account. A
                    // failed fetch changes neither the icon nor the counters.
                    if (!ivForwardView.isSelected()) {
                        ivForwardView.setColorFilter(null);
                    }
                    tvTotalForward.setText(String.valueOf(forwardNum));
                    tvTotalComment.setText(String.valueOf(m_Comment));

                }
            }
        });
    }


    /**
     * Asks the like contract whether the current account likes this story, identified by its
     * title, and mirrors the answer in the icon's selected state and red tint; the like click
     * later sends the inverse of that state.
     */
    private void loadLike(Chat chat) {
        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.isLiked(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, chat.getTitle(), new StateCallback() {
            @Override
            public void callback(boolean ret) {
                ivUserLike.setSelected(ret);
                if (ret) {
                    ivUserLike.setColorFilter(Color.RED);
                } else {
                    ivUserLike.setColorFilter(null);
                }
            }
        });
    }

    /**
     * Resolves the author's account id and profile. On the UI thread, and only if mChat is still
     * this chat, it stores mProfile, copies names and AccountID into mChat, shows the first name
     * and loads the avatar through FaceLoader. FaceLoader gets a short name from
     * Util.getShortName, a colour from the account id and the icon's layout width. Setting
     * mProfile is what enables the like button and message taps.
     */
    private void loadIcon(Chat chat) {
        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, chat.m_LastName, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String name) {
                if (success && !TextUtils.isEmpty(id)) {
                    UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && event != null && mChat == chat) {
                                        mProfile = event;
                                        mChat.m_FirstName = event.FirstName;
                                        mChat.m_LastName = event.LastName;
                                        mChat.AccountID = event.getAccountId();
                                        fromView.setText(mProfile.FirstName);
                                        FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Any stop event resets this holder's audio row whenever it has an audio URL, whichever URL
     * was playing: the play image returns, the tag is cleared, and the duration text and progress
     * go to empty and 0.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent e) {
        if (!TextUtils.isEmpty(audioUrl)) {
            playVoice.setImageResource(R.mipmap.zorro_play);
            playVoice.setTag(null);
            durationView.setText("");
            exoProgress.setProgress(0);
        }
    }


    /**
     * Progress is applied only while playVoice carries a tag, that is, after this holder started
     * playback. The duration shows in whole seconds, so 12500 ms displays as "12s".
     */
    @Subscribe
    public void whenVoiceProgressChanged(RefreshVoiceProgressEvent e) {
        if (!TextUtils.isEmpty(audioUrl) && playVoice.getTag() != null) {
            exoProgress.setProgress(progressBarValue(e.duration, e.index));
            durationView.setText(String.valueOf(e.duration / 1000) + "s");
        }
    }

    /**
     * Scales the position to parts per thousand of the duration, with a zero duration giving 0 to
     * avoid division by zero. Example: position 3000 and duration 12000 give 3000 * 1000 / 12000 =
     * 250.
     */
    private int progressBarValue(long duration, int position) {
        // -9223372036854775807L marks an unknown duration
        return duration == -9223372036854775807L ? 0 : (duration == 0 ? 0 : (int) (position * 1000 / duration));
    }

    /**
     * A positive width sizes the control row and sets the cover height to three quarters of it, so
     * 800 gives 600. Zero or less falls back to the screen width. Tile sizes in loadImageView come
     * from these fields, so this needs to run before media loads.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        if (tileWidth > 0) {
            llViewControl.getLayoutParams().width = tileWidth;
            this.tileWidth = tileWidth;
            coverHeight = tileWidth * 3 / 4;
        } else {
            llViewControl.getLayoutParams().width = SystemUtil.getScreenWidth(mActivity);
            this.tileWidth = SystemUtil.getScreenWidth(mActivity);
            coverHeight = SystemUtil.getScreenWidth(mActivity) * 3 / 4;
        }
    }

    /**
     * A double click is handed to forChatList from the base class.
     */
    @Override
    public void onDoubleClicked() {
        forChatList();
    }

    /**
     * Unregisters from the event bus, ending the voice events that the constructor's registration
     * started.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }

    /**
     * Background thread that grabs one frame from a media URL with MediaMetadataRetriever, saves
     * it as a ".thumb" file in the video directory and posts the bitmap to its ImageView. load
     * checks that file first, so a URL grabbed before is shown from disk through Glide without
     * starting a thread.
     */
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        private final ImageView imageView;
        private final int width;
        private final int height;
        String mPath;
        private MediaMetadataRetriever retriever;
        private boolean running = true;

        /**
         * new Handler() binds to the looper of the thread that constructs the loader, so
         * handleMessage, and with it setImageBitmap, runs on that thread.
         */
        private Handler uiHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                imageView.setImageBitmap(bitmap);
            }
        };

        ThumbLoader(String videoUrl, ImageView imageView, int width, int height) {
            this.videoUrl = videoUrl;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // The URL is first passed through TransferMgr.signUrl and opened with an empty header
            // map. Any failure while opening or grabbing is printed and leaves bitmap null, and
            // the retriever is released in finally either way.
            retriever = new MediaMetadataRetriever();
            Bitmap bitmap = null;
            String url = TransferMgr.signUrl(videoUrl);
            try {
                Map<String, String> headers = new HashMap<>();
                retriever.setDataSource(url, headers);
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }

            // A grabbed frame is written to mPath even when the loader was stopped, so a later
            // bind finds it cached; only a still-running loader posts it to the view.
            if (bitmap != null) {
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            // Finishing clears the holder's loader field.
            loader = null;
        }

        /**
         * Sets running to false so run will not post its bitmap, and releases the retriever if run
         * has already created one.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * The cache file is named from Util.parseFileName(videoUrl) plus ".thumb" inside the
         * "video" directory, which is created if missing. mPath must be set before start because
         * run writes to it, and loader is set to this thread once it starts.
         */
        private void load() {
            String name = Util.parseFileName(videoUrl);
            File dir = FileUtil.getDirectory("video");
            File path = new File(dir, name + ".thumb");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (path.exists()) {
                Glide.with(imageView.getContext()).load(path).centerCrop().override(width, height).error(R.mipmap.shadow).into(imageView);
            } else {
                mPath = path.getAbsolutePath();
                this.start();
                loader = this;
            }
        }
    }
}
