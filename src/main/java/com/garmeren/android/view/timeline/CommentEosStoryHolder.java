/*
 * Binds one timeline row that shows a chat entry together with the chain story it points to
 * through its Address, plus like, forward and comment controls. bindData stores the chat, clears
 * the state left by the previous chat and starts asynchronous chain and profile lookups. Their
 * callbacks fill the views in no fixed order, and the referenced story is fetched only after the
 * bound chat's author profile resolves. Click listeners are installed once in the constructor and
 * read the fields that bindData and those callbacks fill, so a tap acts on the chat bound at that
 * moment. Chain writes carry a pvk value read from PersistStorage, and voice playback state
 * arrives through the event bus, which the constructor joins and onDestroy leaves. ThumbLoader
 * threads cache video frames on disk for the media grid, whose sizes come from setTileWidth, so
 * that call has to come before any media loads.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.garmeren.android.model.Entry;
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

import lombok.SneakyThrows;

/**
 * Each instance keeps two chats: currentChat, the entry given to bindData, and mChat, the story
 * fetched through currentChat.Address. Views named current… show the first. iconView, nameView,
 * titleView, tvMessage, the voice tile and the media card show the second.
 */
public class CommentEosStoryHolder extends BaseViewHolder<Chat> {

    private ImageView iconView;
    private TextView nameView;
    /**
     * Raw value last passed to setTileWidth, kept even when it is zero or negative; all sizing
     * uses tileWidth and coverHeight instead.
     */
    private int width;
    private final LinearLayout commentViewControl;
    private final ImageView ivUserLike;
    private final LinearLayout llViewLayout;
    private final ImageView currentUserIcon;
    private final TextView currentUserName;
    private final TextView currentUserImge;
    private final TextView currentUserMessage;
    private final TextView tvTotalComment;
    private final TextView tvTotalForward;
    private final TextView tvTotalLike;
    private final ImageView playVoice;
    private final CardView cvTitleView;
    private final LinearLayout voiceTile;
    private final ImageView shareItem;
    private final TextView tvMessage;
    private final TextView titleView;
    private final ProgressBar exoProgress;
    private final TextView durationView;
    private final RelativeLayout tipFailedView;
    private final TextView timeView;
    private final LinearLayout llForwardView;
    private final ImageView ivMore;
    private final ImageView ivForwardView;
    /**
     * Card width in pixels used for every media tile. It stays 0 until setTileWidth runs, and a
     * non-positive argument there is replaced by the screen width.
     */
    private int tileWidth;

    /**
     * Profile of mChat's author, filled by loadOriginalStory or by the first tap on iconView, and
     * cleared to null by bindData.
     */
    private Event mProfile;
    /**
     * Story fetched by loadOriginalStory for the bound chat. It is null from bindData until that
     * lookup succeeds, so the forward-page and play taps, which check it, do nothing meanwhile.
     */
    private Chat mChat;
    /**
     * Profile of currentChat's author, filled by the lookup in bindData or by a tap on
     * currentUserIcon, and cleared by bindData.
     */
    private Event mCurrentProfile;
    /**
     * The chat most recently passed to bindData; most listeners read it at tap time rather than
     * capturing it.
     */
    private Chat currentChat;
    /**
     * Height of the full media grid, three quarters of tileWidth; single-row layouts use half of
     * it.
     */
    private int coverHeight;
    /**
     * The ThumbLoader most recently started for this holder. Starting a new one stops the previous
     * one through triggerStop first, and a finished thread sets this back to null.
     */
    ThumbLoader loader;
    private String audioUrl;
    private String linkUrl;
    /**
     * mChat's message parsed as JSON by loadJson; loadImageView reads its image and video URLs
     * from here.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * currentChat's message parsed as JSON in bindData, or null when the message is plain text;
     * the share tap does nothing while it is null.
     */
    private EosHotNewsBean currentEosHotNews;

    /**
     * Finds every view once and installs all click listeners here. Each listener reads the
     * holder's mutable fields when tapped, so the same listeners serve every chat the holder is
     * later bound to.
     */
    public CommentEosStoryHolder(View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.user_icon);
        commentViewControl = itemView.findViewById(R.id.comment_view_control);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        nameView = itemView.findViewById(R.id.user_name);
        llViewLayout = itemView.findViewById(R.id.ll_view_layout);

        currentUserIcon = itemView.findViewById(R.id.current_user_icon);
        currentUserName = itemView.findViewById(R.id.current_user_name);
        currentUserImge = itemView.findViewById(R.id.current_user_image);
        currentUserMessage = itemView.findViewById(R.id.current_user_message);
        tvTotalComment = itemView.findViewById(R.id.tv_total_comment);
        tvTotalForward = itemView.findViewById(R.id.tv_total_forward);
        tvTotalLike = itemView.findViewById(R.id.tv_total_like);
        playVoice = itemView.findViewById(R.id.play_voice);

        cvTitleView = itemView.findViewById(R.id.cv_title_view);
        voiceTile = itemView.findViewById(R.id.voice_tile);
        shareItem = itemView.findViewById(R.id.share_item);
        tvMessage = itemView.findViewById(R.id.tv_message);
        titleView = itemView.findViewById(R.id.title_view);
        exoProgress = itemView.findViewById(R.id.exo_progress);
        durationView = itemView.findViewById(R.id.duration_view);
        tipFailedView = itemView.findViewById(R.id.tip_failed_view);
        timeView = itemView.findViewById(R.id.time_view);
        llForwardView = itemView.findViewById(R.id.ll_forward_view);
        ivMore = itemView.findViewById(R.id.iv_more);
        ivForwardView = itemView.findViewById(R.id.iv_forward_view);

        // The forward icon starts unselected; bindData resets it again for each story it shows.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);


        // Subscribes the @Subscribe voice handlers below. The matching unregister is in onDestroy,
        // so the holder keeps receiving bus events until that runs.
        EventBus.getBus().register(this);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cached profile opens at once. Without one, a lookup is possible only after
                // mChat has been fetched and the follow contract id is configured; otherwise the
                // tap is ignored.
                if (mProfile != null || (mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId))) {
                    if (mProfile != null)
                        ActivityHelper.goEvent(mActivity, mProfile);
                    else {
                        // Resolves mChat.m_LastName through the follow contract to a user id,
                        // which is parsed with Long.valueOf and used to fetch the profile; an
                        // empty id or a failed lookup ends the chain silently.
                        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
                            @Override
                            public void callback(boolean ret, final String user, String acc) {
                                if (ret && !TextUtils.isEmpty(user)) {
                                    UserProxy.getInstance().getProfile(Long.valueOf(user), new EventCallback() {
                                        @Override
                                        public void callback(final Event event) {
                                            // The profile is stored and the activity opened inside
                                            // runOnUiThread, so both happen on the main thread
                                            // whatever thread delivered the callback.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret == 1 && event != null) {
                                                        // Caching the profile here lets the next tap open it
                                                        // directly, skipping both lookups.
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

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a bound chat and a configured like contract id; without either, the tap is
                // ignored.
                if (currentChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileStoryLikeId)) {
                    // The pvk value passed to every chain write is read from the storage named
                    // "eos_keys_" plus APP, under the key "_user_pvk" plus ACCOUNT_ID, and
                    // defaults to an empty string when absent.
                    String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // The flag sent is the opposite of the current selection: an unselected icon
                    // sends true and a selected one sends false. The chat title is the story
                    // reference that most chain calls in this class pass.
                    ChainUtil.setLikeApi(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, currentChat.getTitle(), pvk, !ivUserLike.isSelected(), "", new StateCallback() {
                        @Override
                        public void callback(boolean ret) {
                            if (ret) {
                                // The icon flips only when the call succeeds, by reading
                                // isSelected again. A failed call leaves the icon as it was.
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

        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                // A fresh option list is built for each tap; the asynchronous callbacks below add
                // to it before showing the dialog.
                List<NameValue> options = new ArrayList<>();
                // When the story's author name equals EOS_ACCOUNT_NAME, the only option is delete,
                // with value 1. Other authors get follow-related options after one or two chain
                // lookups.
                if (currentChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                    NameValue delete = new NameValue(mActivity.getString(R.string.delete), 1);
                    options.add(delete);
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int index) {
                            if (index == 1) {
                                // Deletes by the chat's onchain extra info and title; only a toast
                                // reports the result, and the row itself is not rebound here.
                                ChainUtil.deleteStory(currentChat.getExtraInfo("onchain"), AppConfiguration.get().EOS_ACCOUNT_NAME, currentChat.getTitle(), pvk, new StateCallback() {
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
                } else {
                    // First asks whether this account follows the author; the nested isFollower
                    // check runs only when the answer is yes.
                    ChainUtil.isFollowing(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, currentChat.m_LastName, new StateCallback() {
                        @Override
                        public void callback(boolean ret) {
                            if (ret) {
                                ChainUtil.isFollower(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, currentChat.m_LastName, new StateCallback() {
                                    @Override
                                    public void callback(boolean ret) {
                                        // In this branch unfollow (value 3) is always offered, and
                                        // send message (value 4) is added only when the author
                                        // follows this account back.
                                        NameValue unfollow = new NameValue(mActivity.getString(R.string.unfollow), 3);
                                        options.add(unfollow);
                                        if (ret) {
                                            NameValue mes = new NameValue(mActivity.getString(R.string.send_message), 4);
                                            options.add(mes);
                                        }
                                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                            @Override
                                            public void onOptionSelected(int index) {
                                                if (index == 3) {
                                                    // Passes true for the unfollow option, while the
                                                    // follow option below passes false; that flag is the
                                                    // only difference between the two sendFollowApi
                                                    // calls.
                                                    ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, currentChat.m_LastName, pvk, true, new StateCallback() {
                                                        @Override
                                                        public void callback(boolean ret) {
                                                            if (ret) {
                                                                Toast.makeText(mActivity, "successful", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else if (index == 4) {
                                                    // Opens the message screen for the author on the
                                                    // follow contract, with an empty string as the last
                                                    // argument.
                                                    EosMessageActivity.go(mActivity, AppConfiguration.get().profileFollowCotractId, currentChat.m_LastName, "");
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // When this account does not follow the author, the only option is
                                // follow, with value 2.
                                NameValue follow = new NameValue(mActivity.getString(R.string.follow), 2);
                                options.add(follow);
                                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                    @Override
                                    public void onOptionSelected(int index) {
                                        if (index == 2) {
                                            ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, currentChat.m_LastName, pvk, false, new StateCallback() {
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

        // Opens the fetched story's detail page. Nothing happens before mChat has loaded or while
        // the bound chat has Type 404, the value bindData shows the retry view for.
        llForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChat != null && currentChat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, mChat);
                }
            }
        });

        currentUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the iconView tap but for the bound chat's author, and it also writes
                // the fetched names back into currentChat.
                if (mCurrentProfile != null || ((currentChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId)))) {
                    if (mCurrentProfile != null)
                        ActivityHelper.goEvent(mActivity, mCurrentProfile);
                    else {
                        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, currentChat.m_LastName, new IDCallback() {
                            @Override
                            public void callback(boolean ret, final String user, String acc) {
                                if (ret && !TextUtils.isEmpty(user)) {
                                    UserProxy.getInstance().getProfile(Long.valueOf(user), new EventCallback() {
                                        @Override
                                        public void callback(final Event event) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret == 1 && event != null) {
                                                        mCurrentProfile = event;
                                                        // Later reads of currentChat.m_LastName, such as in
                                                        // the follow menu and the resend tap, then get the
                                                        // profile's LastName.
                                                        currentChat.m_FirstName = mCurrentProfile.FirstName;
                                                        currentChat.m_LastName = mCurrentProfile.LastName;
                                                        ActivityHelper.goEvent(mActivity, mCurrentProfile);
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

        currentUserImge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the image or video URL chosen in bindData, or null when the message
                // has neither, in which case the view is hidden as well.
                if (currentUserImge.getTag() != null) {
                    SimplePlayActivity.play(mActivity, currentUserImge.getTag().toString());
                }
            }
        });

        commentViewControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the bound chat's own detail page, blocked for Type 404 chats just like the
                // forward-page tap.
                if (currentChat != null && currentChat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, currentChat);
                }
            }
        });

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An already selected icon ignores taps, and loadForwardAndComments selects it
                // when it finds this account's forward, so one forward per account is sent from
                // this row.
                if (currentChat != null && !ivForwardView.isSelected()) {
                    String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // A forward is sent as a comment with "0" and empty text fields. Because its
                    // message is empty, loadForwardAndComments counts it as a forward rather than
                    // a comment.
                    ChainUtil.sendComment(currentChat.getExtraInfo("onchain"), "0", currentChat.getTitle(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", "", pvk, new StateCallback() {
                        @Override
                        public void callback(boolean ret) {
                            if (ret) {
                                ivForwardView.setSelected(true);
                                // Green marks that this account has forwarded the story, the same
                                // look loadForwardAndComments gives when it finds such an entry.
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
            public void onClick(View view) {
                // Only audio URLs ending in m4a are played; loadJson copies the story's audio_url
                // into mChat.AudioUrl.
                if (mChat != null && !TextUtils.isEmpty(mChat.AudioUrl) && mChat.AudioUrl.endsWith("m4a")) {
                    playVoice.setImageResource(R.mipmap.zorro_pose);
                    // A non-null tag marks this row as playing. whenVoiceProgressChanged updates
                    // only rows with a tag, and whenVoiceStop clears it.
                    playVoice.setTag(mChat.AudioUrl);
                    Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                    // The service gets the signed URL, the same signed form that progress events
                    // are compared against.
                    intent.putExtra("url", TransferMgr.signUrl(mChat.AudioUrl));
                    intent.putExtra("action", 0);
                    itemView.getContext().startService(intent);
                }
            }
        });

        tipFailedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry view resends the bound chat; nothing is sent while the stored pvk
                // value is empty.
                String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                if (!TextUtils.isEmpty(pvk)) {
                    // The media argument is FileUrl, or PageUrl when FileUrl is empty.
                    ChainUtil.sendStory(currentChat.getExtraInfo("onchain"), currentChat.m_LastName, currentChat.Message, TextUtils.isEmpty(currentChat.FileUrl) ? currentChat.PageUrl : currentChat.FileUrl, pvk, new StateCallback() {
                        @Override
                        public void callback(boolean ret) {
                            if (ret) {
                                // Other bus subscribers receive the resent chat through
                                // StoryResendSuccess; this holder only shows a toast.
                                EventBus.getBus().post(new StoryResendSuccess(currentChat));
                                Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the parsed currentEosHotNews, so taps on plain-text chats are
                // ignored.
                if (currentEosHotNews != null) {
                    List<NameValue> nameValues = NameValue.list();
                    // Builds the form fields for chatApi: the fixed type 83, an extrainfo string,
                    // and title, message, pageurl and fileurl, each added only when non-empty.
                    nameValues.add(new NameValue("type", 83));
                    // For example, a title "abc" and an onchain value "x" produce "#trID=abc
                    // #onchain=x".
                    nameValues.add(new NameValue("extrainfo", "#trID=" + currentChat.getTitle() + " #onchain=" + currentChat.getExtraInfo("onchain")));
                    if (!TextUtils.isEmpty(currentEosHotNews.getTitle())) {
                        nameValues.add(new NameValue("title", currentEosHotNews.getTitle()));
                    }
                    if (!TextUtils.isEmpty(currentEosHotNews.getDescription())) {
                        nameValues.add(new NameValue("message", currentEosHotNews.getDescription()));
                    }
                    if (!TextUtils.isEmpty(currentEosHotNews.getVideo_url())) {
                        nameValues.add(new NameValue("pageurl", currentEosHotNews.getVideo_url()));
                    }
                    if (!TextUtils.isEmpty(currentEosHotNews.getImage_url())) {
                        nameValues.add(new NameValue("fileurl", currentEosHotNews.getImage_url()));
                    }
                    // tmp carries the current time in milliseconds.
                    nameValues.add(new NameValue("tmp", System.currentTimeMillis()));

                    // Uses vchatid, or the fixed chat id written here when vchatid is null.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().vchatid != null ? AppConfiguration.get().vchatid : 2046552, null, nameValues, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat) {

                            if (ret == 1 && chat != null) {
                                // The second step turns the created chat into a share item; the
                                // share entry is built only when both steps report ret 1 with a
                                // non-null chat.
                                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                    @Override
                                    public void callback(Chat shareChat, List<Comment> comments) {
                                        if (ret == 1 && shareChat != null) {
                                            // The entry's text is the chat title, or its message
                                            // when the title is empty. The file URL is passed only
                                            // when non-empty, and the launcher icon is decoded as
                                            // the entry's bitmap.
                                            final ShareEntry entry = new ShareEntry(5, "shared From(" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, shareChat.getShareUrl(), !TextUtils.isEmpty(chat.FileUrl) ? chat.FileUrl : null, chat.getAccountName(), "", chat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The share UI is started on the main thread.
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
    }

    /**
     * Every stop event resets every registered holder whose fetched story has m4a audio, whichever
     * URL stopped: the play icon returns, the tag is cleared, and the time text and bar are
     * emptied.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        if (mChat != null && mChat.AudioUrl != null && mChat.AudioUrl.endsWith("m4a")) {
            playVoice.setImageResource(R.mipmap.zorro_play);
            playVoice.setTag(null);
            durationView.setText("");
            exoProgress.setProgress(0);
        }
    }

    @Subscribe
    public void whenVoiceProgressChanged(RefreshVoiceProgressEvent event) {
        // Only the holder whose signed audio URL matches the event and that is currently marked
        // playing, with a non-null tag, updates its bar; other rows share the bus and ignore it.
        if (mChat != null && !TextUtils.isEmpty(mChat.AudioUrl) && TransferMgr.signUrl(mChat.AudioUrl).equals(event.url) && playVoice.getTag() != null) {
            // For example, index 30000 with duration 120000 gives 30000*1000/120000 = 250 on a bar
            // measured in thousandths. The text shows 120000/1000 as "120s", and integer division
            // drops any remainder.
            exoProgress.setProgress(progressBarValue(event.duration, event.index));
            durationView.setText(String.valueOf(event.duration / 1000) + "s");
        }
    }

    // Progress in per mille; an unset or zero duration yields 0
    private int progressBarValue(long duration, int index) {
        // Returning 0 for a zero duration also avoids dividing by zero. For example, index 500 and
        // duration 2000 give 500*1000/2000 = 250.
        return (duration == -9223372036854775807L || duration == 0) ? 0 : (int) ((index * 1000) / duration);
    }

    /**
     * Left empty: this holder binds one Chat at a time through bindData.
     */
    @Override
    public void bindDates(List<Entry> chats) {

    }

    /**
     * Stores the chat, clears what belonged to the previous one and starts every load. The results
     * arrive later through callbacks in no fixed order, so each callback touches only its own
     * views.
     */
    @Override
    public void bindData(Chat chat) {

        currentChat = chat;
        // Clearing the fetched story and both profiles stops the listeners from acting on the chat
        // this holder showed before.
        mChat = null;
        mProfile = null;
        mCurrentProfile = null;
        // Reset before loadForwardAndComments runs, which turns the icon green again if this
        // account already forwarded the chat.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);

        // Type 404 shows the retry view, whose tap resends the story; the same value blocks both
        // detail-page taps.
        if (currentChat.Type == 404) {
            tipFailedView.setVisibility(View.VISIBLE);
        } else {
            tipFailedView.setVisibility(View.GONE);
        }

        // The like state and the counts load alongside everything else and only write to their own
        // views.
        loadLike();
        loadForwardAndComments();

        // Only JSON messages fill the description, time and media; plain text clears the media
        // button and leaves the other views as they were.
        if (ChainUtil.isJson(currentChat.Message)) {
            // The parse fills currentEosHotNews, which the share tap needs; create_time sets the
            // time text only when it is positive.
            currentEosHotNews = new Gson().fromJson(currentChat.Message, EosHotNewsBean.class);
            currentUserMessage.setText(currentEosHotNews.getDescription());
            if (currentEosHotNews.getCreate_time() > 0) {
                timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), currentEosHotNews.getCreate_time()));
            }
            // image_url takes priority. Without it, video_url is used and the label reads
            // view_video; with neither, the view is hidden and its tag cleared. An image leaves
            // the label text unchanged.
            if (TextUtils.isEmpty(currentEosHotNews.getImage_url())) {
                if (TextUtils.isEmpty(currentEosHotNews.getVideo_url())) {
                    currentUserImge.setTag(null);
                    currentUserImge.setVisibility(View.GONE);
                } else {
                    currentUserImge.setTag(currentEosHotNews.getVideo_url());
                    currentUserImge.setText(R.string.view_video);
                    currentUserImge.setVisibility(View.VISIBLE);
                }
            } else {
                currentUserImge.setTag(currentEosHotNews.getImage_url());
                currentUserImge.setVisibility(View.VISIBLE);
            }
        } else {
            currentEosHotNews = null;
            currentUserImge.setTag(null);
            currentUserImge.setVisibility(View.GONE);
        }

        // Resolves the bound chat's author to a profile. Only after that succeeds does
        // loadOriginalStory run, so a failed lookup leaves the referenced story unloaded and mChat
        // null.
        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, currentChat.m_LastName, new IDCallback() {
            @Override
            public void callback(boolean ret, final String user, String acc) {
                if (ret && !TextUtils.isEmpty(user)) {
                    UserProxy.getInstance().getProfile(Long.valueOf(user), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && event != null) {
                                        mCurrentProfile = event;
                                        // The profile's names and account id overwrite the chat's
                                        // own fields, so later calls that read them get the
                                        // resolved values.
                                        currentChat.m_FirstName = mCurrentProfile.FirstName;
                                        currentChat.m_LastName = mCurrentProfile.LastName;
                                        currentUserName.setText(mCurrentProfile.FirstName);
                                        currentChat.AccountID = mCurrentProfile.getAccountId();
                                        // The avatar is drawn at the icon's layout width, with
                                        // initials from Util.getShortName and a background colour
                                        // chosen from the account id.
                                        FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), currentUserIcon.getLayoutParams().width, currentUserIcon);
                                        // Runs on the main thread, after mCurrentProfile and the
                                        // chat's names have been set.
                                        loadOriginalStory();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void loadForwardAndComments() {
        // Fetches the entries under the chat's onchain value and title, with the fixed arguments
        // shown, and splits them into forward and comment counts.
        ChainUtil.getComments(currentChat.getExtraInfo("onchain"), currentChat.getTitle(), true, "60", 10000, new ChainListCallback() {
            @Override
            public void callback(boolean ret, List<Chat> list) {
                // When the call fails, both counters keep whatever text they showed before.
                if (ret) {
                    int totalForward = 0;
                    int totalComment = 0;
                    for (Chat c : list) {
                        // Entries without a message are forwards
                        if (TextUtils.isEmpty(c.Message)) {
                            // When one of the forwards comes from this account (author equals
                            // EOS_ACCOUNT_NAME), the forward icon turns green and further forward
                            // taps are ignored.
                            if (c.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                            }
                            totalForward++;
                        } else {
                            totalComment++;
                        }
                    }
                    // For example, five entries with two empty messages give 2 forwards and 3
                    // comments.
                    tvTotalForward.setText(String.valueOf(totalForward));
                    tvTotalComment.setText(String.valueOf(totalComment));
                }
            }
        });
    }

    /**
     * Asks the like contract whether this account liked the chat title and mirrors the answer:
     * selected with a red filter, or unselected with none. The like tap then sends the opposite of
     * this state.
     */
    private void loadLike() {
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.isLiked(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, currentChat.getTitle(), new StateCallback() {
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

    private void loadOriginalStory() {
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Fetches the story that currentChat.Address refers to and keeps the first result as
        // mChat.
        ChainUtil.getStoryItem(currentChat.getExtraInfo("onchain"), AppConfiguration.get().EOS_ACCOUNT_NAME, currentChat.Address, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean ret, List<Chat> list) {
                if (ret && list.size() > 0) {
                    mChat = list.get(0);
                    // Only JSON messages fill the title, media, voice tile and text; for a plain
                    // message those views keep whatever they showed before.
                    if (ChainUtil.isJson(mChat.Message)) {
                        loadJson();
                    }
                    // Then resolves mChat's author for nameView and iconView, using the same
                    // contract and profile lookup as bindData.
                    ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
                        @Override
                        public void callback(boolean ret, final String user, String acc) {
                            if (ret && !TextUtils.isEmpty(user)) {
                                UserProxy.getInstance().getProfile(Long.valueOf(user), new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1 && event != null) {
                                                    mProfile = event;
                                                    nameView.setText(mProfile.FirstName);
                                                    // The profile's names and account id go into mChat,
                                                    // so the forward-page tap passes the updated chat to
                                                    // EosStoryItemActivity.
                                                    mChat.m_LastName = mProfile.LastName;
                                                    mChat.m_FirstName = mProfile.FirstName;
                                                    mChat.AccountID = mProfile.getAccountId();
                                                    FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // An empty or failed result hides the media card and puts the tip_blog_del
                    // text into tvMessage.
                    cvTitleView.setVisibility(View.GONE);
                    tvMessage.setText(R.string.tip_blog_del);
                }
            }
        });
    }

    /**
     * Parses mChat.Message into eosHotNewsBean, copies audio_url into mChat.AudioUrl for the play
     * button, then fills the media grid, voice tile, title and description.
     */
    private void loadJson() {
        eosHotNewsBean = new Gson().fromJson(mChat.Message, EosHotNewsBean.class);
        linkUrl = eosHotNewsBean.getLink_url();
        mChat.AudioUrl = eosHotNewsBean.getAudio_url();

        // loadImageView reads eosHotNewsBean, so it has to follow the parse above.
        loadImageView();

        // The voice tile is shown only when audio_url is non-empty.
        if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
            mChat.AudioUrl = eosHotNewsBean.getAudio_url();
            voiceTile.setVisibility(View.VISIBLE);
        } else {
            voiceTile.setVisibility(View.GONE);
        }


        // An empty title hides titleView instead of showing a blank line.
        if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(eosHotNewsBean.getTitle());
        }

        if (TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
            tvMessage.setText(eosHotNewsBean.getDescription());
        } else {
            // With a link, the description is followed by a short form of the link, and only that
            // tail is coloured and clickable.
            String des = eosHotNewsBean.getDescription();
            // The final local copy is what the ClickableSpan captures; a tap opens the full link,
            // not the shortened text.
            final String linkUrl = eosHotNewsBean.getLink_url();
            SpannableStringBuilder spanSb = new SpannableStringBuilder();
            String[] keyWords = Util.shortUrl(linkUrl);
            String keyWord;
            // Uses the first code returned by Util.shortUrl after the fixed prefix written here;
            // when none is returned, the full link is shown.
            if (keyWords.length > 0) {
                keyWord = "http://t.cn/" + keyWords[0];
            } else {
                keyWord = linkUrl;
            }
            // For example, a 6-character description followed by a 20-character keyword gives a
            // 26-character text whose span runs from index 6 to 26.
            String msg = des + keyWord;
            spanSb.append(msg);
            ClickableSpan click = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    BrowserActivity.goActivity(mActivity, "", linkUrl);
                }
            };

            // indexOf finds the first occurrence, so if the description already contains the same
            // text, the span starts there instead.
            spanSb.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), msg.indexOf(keyWord), msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanSb.setSpan(click, msg.indexOf(keyWord), msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what passes taps on the TextView to the ClickableSpan.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setText(spanSb);
        }
    }

    /**
     * Collects image URLs, then video URLs, splitting comma-separated lists, and builds a grid of
     * one to four tiles sized from tileWidth and coverHeight. Tapping a tile opens its URL in
     * SimplePlayActivity.
     */
    private void loadImageView() {
        final List<String> urls = new ArrayList<>();
        // For example, image_url "a.jpg,b.jpg" and video_url "v.mp4" give [a.jpg, b.jpg, v.mp4],
        // which selects the three-tile layout.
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

        // Any URL makes the card visible; the cases below handle counts one to four, and each
        // first removes the previous tiles.
        if (urls.size() > 0) {
            cvTitleView.setVisibility(View.VISIBLE);
            switch (urls.size()) {
                case 1:
                    llViewLayout.removeAllViews();
                    View view1 = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                    final RoundedImageView roundImgSimple = view1.findViewById(R.id.round_img_simple);
                    roundImgSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(0));
                        }
                    });

                    // A URL found anywhere in the raw image_url text is loaded by Glide as an
                    // image; any other URL is treated as a video and gets a frame thumbnail.
                    if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                        // A single tile is tileWidth by coverHeight/2, for example 400 by 150
                        // after setTileWidth(400).
                        Glide.with(mActivity).load(urls.get(0)).centerCrop().error(R.mipmap.shadow).
                                override(tileWidth, coverHeight / 2).
                                into(roundImgSimple);
                    } else {
                        // youtu.be links are first passed to YoutubeUtil.extractUrl. With ret 1
                        // its result feeds ThumbLoader; otherwise the link itself does.
                        if (urls.get(0).startsWith("https://youtu.be/")) {
                            YoutubeUtil.extractUrl(mActivity, urls.get(0), new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // Stops the previous loader so it no longer posts
                                                // its frame, then replaces it with the new one.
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
                    }
                    // The inflated view is added at the same size as its single image.
                    llViewLayout.addView(view1, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;


                case 2:
                    llViewLayout.removeAllViews();
                    // Two tiles side by side, each tileWidth/2 by coverHeight/2, for example two
                    // 200 by 150 tiles inside a 400 by 150 row.
                    View view2 = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                    final RoundedImageView roundImgOne = view2.findViewById(R.id.round_img_one);
                    final RoundedImageView roundImgTwo = view2.findViewById(R.id.round_img_two);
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

                    // The loop index picks the tile: 0 is the first view and 1 the second.
                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            Glide.with(roundImgOne.getContext()).load(url).centerCrop().error(R.mipmap.shadow).override(tileWidth / 2, coverHeight / 2).into(i == 0 ? roundImgOne : roundImgTwo);
                        } else {
                            if (url.startsWith("https://youtu.be/")) {
                                // finalI copies the loop index because the anonymous callback can
                                // capture only effectively final locals.
                                final int finalI = i;
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(result, finalI == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(url, finalI == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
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
                                loader = new ThumbLoader(url, i == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                loader.load();
                            }
                        }

                    }
                    llViewLayout.addView(view2, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;


                case 3:
                    llViewLayout.removeAllViews();
                    // One tall tile beside two stacked ones: index 0 is tileWidth/2 by
                    // coverHeight, and indexes 1 and 2 are tileWidth/2 by coverHeight/2. With
                    // width 400 that is 200 by 300 and two 200 by 150 tiles.
                    View view3 = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                    final RoundedImageView roundImageSimple = view3.findViewById(R.id.round_image_simple);

                    final RoundedImageView roundImageDouble = view3.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImgageTriple = view3.findViewById(R.id.round_image_triple);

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
                    roundImgageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(2));
                        }
                    });


                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            // Images are loaded with centre crop and the shadow fallback, then
                            // sized per tile, with the full height going only to the first tile.
                            DrawableTypeRequest<String> keyRequest = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            keyRequest.load(url).centerCrop().error(R.mipmap.shadow);
                            if (i == 0) {
                                keyRequest.override(tileWidth / 2, coverHeight);
                                keyRequest.into(roundImageSimple);
                            } else if (i == 1) {
                                keyRequest.override(tileWidth / 2, coverHeight / 2);
                                keyRequest.into(roundImageDouble);
                            } else if (i == 2) {
                                keyRequest.override(tileWidth / 2, coverHeight / 2);
                                keyRequest.into(roundImgageTriple);
                            }
                        } else {
                            if (url.startsWith("https://youtu.be/")) {
                                final int finalI = i;
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalI == 0) {
                                                        loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                    } else if (finalI == 1) {
                                                        loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(result, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalI == 0) {
                                                        loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                                    } else if (finalI == 1) {
                                                        loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                    }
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
                                if (i == 0) {
                                    loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                } else if (i == 1) {
                                    loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                } else {
                                    loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                }
                                loader.load();
                            }
                        }

                    }
                    // The three-tile grid takes tileWidth by the full coverHeight.
                    llViewLayout.addView(view3, tileWidth, coverHeight);
                    llViewLayout.requestLayout();

                    break;


                case 4:
                    llViewLayout.removeAllViews();
                    // Four tiles. The Glide path sizes each one tileWidth/2 by coverHeight/2,
                    // while the thumbnail path gives index 0 the full coverHeight.
                    View view4 = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                    final RoundedImageView roundImageSimpleTwo = view4.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImageDoubleTwo = view4.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImgageTripleTwo = view4.findViewById(R.id.round_image_triple);
                    final RoundedImageView roundImgageQuartic = view4.findViewById(R.id.round_image_quartic);
                    roundImageSimpleTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(0));
                        }
                    });
                    roundImageDoubleTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(1));
                        }
                    });
                    roundImgageTripleTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(2));
                        }
                    });
                    roundImgageQuartic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SimplePlayActivity.play(mActivity, urls.get(3));
                        }
                    });


                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> keyRequestTwo = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            keyRequestTwo.load(url).centerCrop().error(R.mipmap.shadow);
                            keyRequestTwo.override(tileWidth / 2, coverHeight / 2);
                            if (i == 0) {
                                keyRequestTwo.into(roundImageSimpleTwo);
                            } else if (i == 1) {
                                keyRequestTwo.into(roundImageDoubleTwo);
                            } else if (i == 2) {
                                keyRequestTwo.into(roundImgageTripleTwo);
                            } else {
                                keyRequestTwo.into(roundImgageQuartic);
                            }
                        } else {
                            if (url.startsWith("https://youtu.be/")) {
                                final int finalI = i;
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalI == 0) {
                                                        loader = new ThumbLoader(result, roundImageSimpleTwo, tileWidth / 2, coverHeight);
                                                    } else if (finalI == 1) {
                                                        loader = new ThumbLoader(result, roundImageDoubleTwo, tileWidth / 2, coverHeight / 2);
                                                    } else if (finalI == 2) {
                                                        loader = new ThumbLoader(result, roundImgageTripleTwo, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(result, roundImgageQuartic, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalI == 0) {
                                                        loader = new ThumbLoader(url, roundImageSimpleTwo, tileWidth / 2, coverHeight);
                                                    } else if (finalI == 1) {
                                                        loader = new ThumbLoader(url, roundImageDoubleTwo, tileWidth / 2, coverHeight / 2);
                                                    } else if (finalI == 2) {
                                                        loader = new ThumbLoader(url, roundImgageTripleTwo, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(url, roundImgageQuartic, tileWidth / 2, coverHeight / 2);
                                                    }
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
                                if (i == 0) {
                                    loader = new ThumbLoader(url, roundImageSimpleTwo, tileWidth / 2, coverHeight);
                                } else if (i == 1) {
                                    loader = new ThumbLoader(url, roundImageDoubleTwo, tileWidth / 2, coverHeight / 2);
                                } else if (i == 2) {
                                    loader = new ThumbLoader(url, roundImgageTripleTwo, tileWidth / 2, coverHeight / 2);
                                } else {
                                    loader = new ThumbLoader(url, roundImgageQuartic, tileWidth / 2, coverHeight / 2);
                                }
                                loader.load();
                            }
                        }

                    }
                    // The four-tile grid, like the three-tile one, takes tileWidth by the full
                    // coverHeight.
                    llViewLayout.addView(view4, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
            }
        } else {
            // With no image or video URL, the whole media card is hidden.
            cvTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        if (width > 0) {
            commentViewControl.getLayoutParams().width = width;
            tileWidth = width;
            coverHeight = width * 3 / 4;
        } else {
            // A zero or negative width falls back to the screen width; for example, 1080 gives
            // coverHeight 810.
            commentViewControl.getLayoutParams().width = SystemUtil.getScreenWidth(mActivity);
            tileWidth = SystemUtil.getScreenWidth(mActivity);
            coverHeight = SystemUtil.getScreenWidth(mActivity) * 3 / 4;
        }
    }

    // Grabs a video frame in the background, caches it as a .thumb file and shows it
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        /**
         * Path of the cache file, set by load just before start(); run saves the frame there.
         */
        String mPath;
        private final ImageView imageView;
        private final int height;
        private final int width;
        /**
         * Created in run and kept as a field so that triggerStop, called from another thread, can
         * release it.
         */
        private MediaMetadataRetriever retriever;

        ThumbLoader(String url, ImageView imageView, int width, int height) {

            this.videoUrl = url;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        /**
         * Cleared by triggerStop; run checks it only before posting the bitmap, not before
         * extracting or saving.
         */
        private boolean running = true;

        @SneakyThrows
        @Override
        public void run() {
            Bitmap bitmap;
            retriever = new MediaMetadataRetriever();
            String url = TransferMgr.signUrl(videoUrl);
            try {
                retriever.setDataSource(url, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                bitmap = null;
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException ex) {

                }
            }
            if (bitmap != null) {
                // The frame is saved even when the loader has been stopped, so a later load for
                // the same URL finds the file and uses Glide instead of starting a thread.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            // Clears the holder's loader field when the thread ends.
            loader = null;
        }

        /**
         * The no-argument Handler binds to the Looper of the thread that constructs the
         * ThumbLoader, because field initialisers run during construction; handleMessage sets the
         * bitmap on that thread.
         */
        private Handler uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                imageView.setImageBitmap(bitmap);
            }
        };

        @SneakyThrows
        private void triggerStop() {
            running = false;
            if (retriever != null) {
                retriever.release();
            }
        }

        private void load() {
            // The cache file is the URL's parsed file name plus ".thumb" in the video directory.
            String name = Util.parseFileName(videoUrl);
            File cache = FileUtil.getDirectory("video");
            File file = new File(cache, name + ".thumb");
            // The directory is created before either branch so the thread has a place to save its
            // frame.
            if (!cache.exists()) {
                cache.mkdirs();
            }
            // A cached frame goes straight to Glide at this loader's size, with no thread started.
            if (file.exists()) {
                Glide.with(imageView.getContext())
                        .load(file)
                        .centerCrop()
                        .override(width, height)
                        .error(R.mipmap.shadow)
                        .into(imageView);
            } else {
                // mPath has to be set before start(), because run reads it.
                mPath = file.getAbsolutePath();
                start();
                // Records itself as the holder's current loader once the thread is running.
                loader = this;
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
