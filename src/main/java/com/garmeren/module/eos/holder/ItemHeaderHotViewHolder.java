/*
 * Turns one feed entry, a Chat whose Message may hold a JSON story, into a card. The card shows
 * text with an optional tappable short link, a title, a relative time, the author's name and
 * avatar, like, forward and comment state, and a grid of one to four media tiles. bindData clears
 * the per-item fields, then fires asynchronous ChainUtil queries for like state and
 * forward/comment counts and parses the JSON into eosHotNewsBean. It then builds the media grid
 * through Glide or ThumbLoader threads and resolves the author profile. Listeners installed once
 * in the constructor read mChat, mProfile and eosHotNewsBean at tap time, so they always act on
 * the most recent bind. Tile sizes come from setTileWidth and stay zero until it runs, so it
 * should be called before bindData.
 */
package com.garmeren.module.eos.holder;

import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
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
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The holder renders one entry at a time. mActivity, used for inflating, dialogs, strings and
 * UI-thread hops, is inherited from BaseViewHolder, and bindData resets every per-item field so
 * nothing from an earlier entry carries over.
 */
public class ItemHeaderHotViewHolder extends BaseViewHolder<Entry> {
    private LinearLayout mainContent;
    private ImageView iconView;
    private TextView nameView;
    private LinearLayout llViewLayout;
    private final TextView timeView;
    private final TextView titleView;
    private final TextView tvMessage;
    private final ImageView shareItem;
    private final ImageView ivForwardView;
    private final CardView cvTitleView;
    private final TextView tvTotalForward;
    private final TextView tvTotalComment;
    private final TextView tvTotalLike;
    private final ImageView ivUserLike;
    /**
     * Holds the raw value last passed to setTileWidth, including zero or negative values; the
     * sizes actually used are tileWidth and coverHeight.
     */
    private int width;
    /**
     * Current entry, cast from Entry in bindData; loadUserInfo later overwrites its name and
     * account fields with profile data.
     */
    private Chat mChat;
    /**
     * Author profile for the current entry. It is cleared on each bind and filled by loadUserInfo
     * or by the first avatar tap, which lets later taps skip the lookup.
     */
    private Event mProfile;
    /**
     * Full card width in pixels; grid tiles use it whole or halved, e.g. 1080 gives 540-wide cells
     * in the two-, three- and four-tile layouts.
     */
    private int tileWidth;
    /**
     * Media area height, always three quarters of tileWidth as computed in setTileWidth; grid
     * cells use it whole or halved.
     */
    private int coverHeight;
    /**
     * Parsed JSON story, or null when the chat's Message is not JSON; the share button does
     * nothing while it is null.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Most recent ThumbLoader started or created by this holder; new loads stop it under the rules
     * in loadImageView, and it is reset to null when a thread finishes.
     */
    private ThumbLoader loader;

    /**
     * Looks up every child view once and installs all click listeners here. Because the listeners
     * read the holder's fields only when tapped, rebinding needs no new listeners.
     */
    public ItemHeaderHotViewHolder(View convertView) {
        super(convertView);
        iconView = convertView.findViewById(R.id.user_icon);
        mainContent = convertView.findViewById(R.id.main_content);
        ivUserLike = convertView.findViewById(R.id.iv_user_like);
        nameView = convertView.findViewById(R.id.user_name);
        cvTitleView = convertView.findViewById(R.id.cv_title_view);
        titleView = convertView.findViewById(R.id.title_view);
        timeView = convertView.findViewById(R.id.time_view);
        llViewLayout = convertView.findViewById(R.id.ll_view_layout);
        tvMessage = convertView.findViewById(R.id.message_view);
        ivForwardView = convertView.findViewById(R.id.iv_forward_view);
        tvTotalComment = convertView.findViewById(R.id.tv_total_comment);
        tvTotalForward = convertView.findViewById(R.id.tv_total_forward);
        tvTotalLike = convertView.findViewById(R.id.tv_total_like);
        shareItem = convertView.findViewById(R.id.share_item);
        // Forward icon starts unselected and untinted; bindData repeats this reset and
        // loadForwardAndComments may select it again.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        ImageView ivMore = convertView.findViewById(R.id.iv_more);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a cached profile the lookup needs both a chat and a configured follow
                // contract id; if either is missing the tap is ignored.
                if (mProfile == null && (mChat == null || TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId))) {
                    return;
                }
                if (mProfile != null) {
                    ActivityHelper.goEvent(mActivity, mProfile);
                } else {
                    // Resolves the chat's chain account name (m_LastName) to a numeric account id
                    // through the follow contract, then fetches that account's profile.
                    ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
                        @Override
                        public void callback(boolean isSyc, final String id, String name) {
                            if (isSyc && !TextUtils.isEmpty(id)) {
                                UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        // The profile result is moved onto the UI thread before
                                        // mProfile is written and the event screen is opened.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (event != null) {
                                                        // Caching the profile makes the next avatar tap take
                                                        // the direct branch above.
                                                        mProfile = event;
                                                        ActivityHelper.goEvent(mActivity, mProfile);
                                                    }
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
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key store is named per app and the entry per signed-in account id; the like,
                // forward and loadLike paths read the same key the same way.
                PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                // Options are collected first and the dialog is shown only after the needed follow
                // queries return. The handlers compare position against the numbers given to each
                // NameValue: 1 delete, 2 follow, 3 unfollow, 4 send message.
                final List<NameValue> options = new ArrayList<>();
                // An entry written by the signed-in chain account gets only a delete option; any
                // other author gets follow-related options.
                if (mChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                    NameValue deleteValue = new NameValue(mActivity.getString(R.string.delete), 1);

                    options.add(deleteValue);
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int position) {
                            if (position == 1) {
                                // Deletion uses the chat's "onchain" extra info and its title as
                                // the story key; the title also serves as the key in the like,
                                // comment and forward calls.
                                ChainUtil.deleteStory(mChat.getExtraInfo("onchain"), AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.getTitle(), pvk, new StateCallback() {
                                    @Override
                                    public void callback(boolean isSyc) {
                                        if (isSyc) {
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
                    // First asks whether the signed-in account follows the author. Only in that
                    // case does it ask whether the author follows back.
                    ChainUtil.isFollowing(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                        @Override
                        public void callback(boolean isLike) {
                            if (isLike) {
                                ChainUtil.isFollower(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                                    @Override
                                    public void callback(boolean isSyc) {
                                        // Unfollow is offered whenever the account already
                                        // follows. Sending a message is added only when the follow
                                        // is mutual, i.e. isFollower also reported true.
                                        NameValue sendMessageValue = new NameValue(mActivity.getString(R.string.unfollow), 3);
                                        options.add(sendMessageValue);
                                        if (isSyc) {
                                            sendMessageValue = new NameValue(mActivity.getString(R.string.send_message), 4);
                                            options.add(sendMessageValue);
                                        }
                                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                            @Override
                                            public void onOptionSelected(int position) {
                                                if (position == 3) {
                                                    // The same sendFollowApi call serves both
                                                    // directions: the flag is true in this unfollow
                                                    // branch and false in the follow branch below.
                                                    ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, true, new StateCallback() {
                                                        @Override
                                                        public void callback(boolean isSyc) {
                                                            if (isSyc) {
                                                                Toast.makeText(mActivity, "successful", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else if (position == 4) {
                                                    // Opens the message screen for the author's chain
                                                    // name under the follow contract, with an empty
                                                    // initial text.
                                                    EosMessageActivity.go(mActivity, AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, "");
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Not following yet, so the only option is follow, numbered 2 to
                                // match the check in the handler.
                                NameValue follow = new NameValue(mActivity.getString(R.string.follow), 2);
                                options.add(follow);
                                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                    @Override
                                    public void onOptionSelected(int position) {
                                        if (position == 2) {
                                            ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, false, new StateCallback() {
                                                @Override
                                                public void callback(boolean isSyc) {
                                                    if (isSyc) {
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
        // Like toggle: requests the opposite of the icon's current selection. The icon is flipped
        // only after the chain call reports success, so a failed call leaves the shown state
        // unchanged.
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a bound chat and a configured like contract id; otherwise the tap does
                // nothing.
                if (mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileStoryLikeId)) {
                    PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                    final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    ChainUtil.setLikeApi(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.getTitle(), pvk, !ivUserLike.isSelected(), "",
                            new StateCallback() {
                                @Override
                                public void callback(boolean isSyc) {
                                    if (isSyc) {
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
        // Forwarding is skipped for chats of Type 404 and once the icon is selected, so one
        // account forwards a story at most once from this card.
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null && mChat.Type != 404) {
                    if (!ivForwardView.isSelected()) {
                        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
                        final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        // A forward is sent as a comment with empty text fields.
                        // loadForwardAndComments counts an entry with an empty Message as a
                        // forward, which is how this action appears in the counters.
                        ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", "", pvk, new StateCallback() {
                            @Override
                            public void callback(boolean isSyc) {
                                if (isSyc) {
                                    // Marking the icon selected blocks repeat forwards. The
                                    // forward counter itself is refreshed only by the next
                                    // loadForwardAndComments.
                                    ivForwardView.setSelected(true);
                                    ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                    Toast.makeText(mActivity, "forward success", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs the parsed story; entries whose Message was not JSON cannot be
                // shared.
                if (eosHotNewsBean == null) {
                    return;
                }
                final List<NameValue> list = NameValue.list();
                list.add(new NameValue("type", 83));
                // Tags the new chat with the story's title key and "onchain" value so it can be
                // traced back to the chain story.
                list.add(new NameValue("extrainfo", "#trID=" + mChat.getTitle() + " #onchain=" + mChat.getExtraInfo("onchain")));
                if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                    list.add(new NameValue("title", eosHotNewsBean.getTitle()));
                }
                if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    list.add(new NameValue("message", eosHotNewsBean.getDescription()));
                }
                if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    list.add(new NameValue("pageurl", eosHotNewsBean.getVideo_url()));
                }
                if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                    list.add(new NameValue("fileurl", eosHotNewsBean.getImage_url()));
                }
                // A current-time field is added to each share request.
                list.add(new NameValue("tmp", System.currentTimeMillis()));
                // Posts the share chat to the configured vchatid, or to the fixed id when none is
                // configured. The returned chat then feeds newShareItem, which supplies the share
                // URL.
                ChatProxy.getInstance().chatApi(AppConfiguration.get().vchatid != null ? AppConfiguration.get().vchatid : 2046552L, null, list, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        if (ret == 1) {
                            if (chat == null) {
                                return;
                            }
                            ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                @Override
                                public void callback(Chat shareChat, List<Comment> comments) {
                                    if (ret == 1) {
                                        if (shareChat == null) {
                                            return;
                                        }
                                        // The share title falls back to the chat's Message when
                                        // its Title is empty, and the file URL becomes null when
                                        // empty; the launcher icon is decoded as the preview
                                        // bitmap.
                                        final ShareEntry entry = new ShareEntry(5, "shared From(" + mActivity.getResources().getString(R.string.app_name) + ")",
                                                !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, shareChat.getShareUrl(),
                                                !TextUtils.isEmpty(chat.FileUrl) ? chat.FileUrl : null, chat.getAccountName(), "", chat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                        // The share sheet is opened from the UI thread because
                                        // this runs inside a network callback.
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
        });

    }

    @Override
    public void bindData(Entry entry) {
        // The entry must be a Chat; any other Entry subtype fails this cast.
        this.mChat = (Chat) entry;
        // Clears everything an earlier entry could have left behind, so a reused card never shows
        // the old author, avatar, forward tint or story while the new async results are pending.
        mProfile = null;
        eosHotNewsBean = null;
        nameView.setText("");
        iconView.setImageDrawable(null);
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        // Like state and forward/comment counts are requested before the JSON check, so they load
        // even for entries whose Message is not JSON.
        loadLike();
        loadForwardAndComments();
        if (ChainUtil.isJson(mChat.Message)) {
            eosHotNewsBean = new Gson().fromJson(mChat.Message, EosHotNewsBean.class);
            // Copies the story's audio URL onto the chat so code that handles the Chat sees it.
            mChat.AudioUrl = eosHotNewsBean.getAudio_url();
            final String linkUrl = eosHotNewsBean.getLink_url();
            if (TextUtils.isEmpty(linkUrl)) {
                tvMessage.setText(eosHotNewsBean.getDescription());
            } else {
                // FORMAT HTTP URL
                String description = eosHotNewsBean.getDescription();
                SpannableStringBuilder spanString = new SpannableStringBuilder();
                // Util.shortUrl returns an array. When it has at least one element, the first one
                // is appended to the short-link host; an empty array keeps the full link_url as
                // the shown text.
                String[] strings = Util.shortUrl(linkUrl);
                String shortUrl;
                if (strings.length > 0) {
                    shortUrl = "http://t.cn/" + strings[0];
                } else {
                    shortUrl = linkUrl;
                }
                // The short link goes on its own line after the description; tapping it always
                // opens the full linkUrl, not the shortened text.
                String str = description + "\n" + shortUrl;
                spanString.append(str);
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        BrowserActivity.goActivity(mActivity, "", linkUrl);
                    }
                };
                // The span runs from the first occurrence of shortUrl to the end. For a
                // description "Hi" and shortUrl "abc", str is "Hi\nabc", so both spans cover
                // characters 3 to 6.
                spanString.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)), str.indexOf(shortUrl), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(clickSpan, str.indexOf(shortUrl), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                tvMessage.setText(spanString);
            }
            timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), eosHotNewsBean.getCreate_time()));
            // An empty title hides the title view rather than leaving a blank row.
            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }
            loadImageView();
            // A positive account id on the chat is used directly. Otherwise the id is resolved
            // from the chain account name, and the profile loads only if that lookup succeeds with
            // a non-empty id.
            if (mChat.getAccountId() > 0) {
                loadUserInfo(mChat.getAccountId());
            } else {
                ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
                    @Override
                    public void callback(boolean isSyc, final String id, String name) {
                        if (isSyc && !TextUtils.isEmpty(id)) {
                            loadUserInfo(Long.valueOf(id));
                        }
                    }
                });
            }
        }
    }

    /**
     * Collects media URLs, images first and then videos, each field split on commas. For example,
     * image_url "a.jpg,b.jpg" with video_url "v.mp4" gives [a.jpg, b.jpg, v.mp4] and the
     * three-tile layout. Each URL is then shown by one of three routes chosen below.
     */
    private void loadImageView() {
        final List<String> imageUrls = new ArrayList<>();
        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().length() > 0) {
            if (eosHotNewsBean.getImage_url().contains(",")) {
                String images_url = eosHotNewsBean.getImage_url();
                String[] imageArr = images_url.split(",");
                imageUrls.addAll(Arrays.asList(imageArr));
            } else {
                imageUrls.add(eosHotNewsBean.getImage_url());
            }
        }
        if (eosHotNewsBean.getVideo_url() != null && eosHotNewsBean.getVideo_url().length() > 0) {
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                String videos_url = eosHotNewsBean.getVideo_url();
                String[] videoArr = videos_url.split(",");
                imageUrls.addAll(Arrays.asList(videoArr));
            } else {
                imageUrls.add(eosHotNewsBean.getVideo_url());
            }
        }
        // The count picks the layout. With five or more URLs no case matches, so the cleared
        // layout stays empty while the card remains visible.
        if (imageUrls.size() > 0) {
            cvTitleView.setVisibility(View.VISIBLE);
            llViewLayout.removeAllViews();
            switch (imageUrls.size()) {
                case 1:
                    llViewLayout.removeAllViews();
                    View simpleView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                    final RoundedImageView round_img_simple = simpleView.findViewById(R.id.round_img_simple);
                    round_img_simple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every tile, image or video, opens SimplePlayActivity with its own
                            // URL from imageUrls.
                            SimplePlayActivity.play(mActivity, imageUrls.get(0));
                        }
                    });
                    // The first route is Glide, for URLs that appear as a substring of image_url.
                    // Short YouTube links are resolved through YoutubeUtil. Anything else is
                    // treated as a direct video whose frame ThumbLoader extracts.
                    if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(imageUrls.get(0))) {
                        Glide.with(mActivity).load(imageUrls.get(0)).centerCrop().error(R.mipmap.shadow)
                                .override(tileWidth, coverHeight).into(round_img_simple);
                    } else if (imageUrls.get(0).startsWith("https://youtu.be/")) {
                        YoutubeUtil.extractUrl(mActivity, imageUrls.get(0), new BaseCallback() {
                            @Override
                            public void callback() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When ret is 1 the resolved stream in result is used for
                                        // the frame; otherwise ThumbLoader falls back to the
                                        // original short link.
                                        if (ret == 1) {
                                            // A single tile has only one loader, so any earlier
                                            // thread is stopped before it is replaced.
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(result, round_img_simple, tileWidth, coverHeight);
                                            loader.load();
                                        } else {
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(imageUrls.get(0), round_img_simple, tileWidth, coverHeight);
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
                        loader = new ThumbLoader(imageUrls.get(0), round_img_simple, tileWidth, coverHeight);
                        loader.load();
                    }
                    // The inflated tile view is added at exactly tileWidth by coverHeight, e.g.
                    // 1080 by 810.
                    llViewLayout.addView(simpleView, tileWidth, coverHeight);
                    break;
                case 2:
                    llViewLayout.removeAllViews();
                    View doubleView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                    final RoundedImageView round_img_one = doubleView.findViewById(R.id.round_img_one);
                    final RoundedImageView round_img_two = doubleView.findViewById(R.id.round_img_two);
                    round_img_one.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(0));
                        }
                    });
                    round_img_two.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(1));
                        }
                    });
                    // Each of the two cells is tileWidth/2 wide and the full coverHeight tall;
                    // index 0 fills the left cell and index 1 the right.
                    for (int i = 0; i < imageUrls.size(); i++) {
                        final String orgin_image = imageUrls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(orgin_image)) {
                            Glide.with(round_img_one.getContext()).load(orgin_image).centerCrop().error(R.mipmap.shadow)
                                    .override(tileWidth / 2, coverHeight).into(i == 0 ? round_img_one : round_img_two);
                        } else if (orgin_image.startsWith("https://youtu.be/")) {
                            // The loop index is copied into a final local so the asynchronous
                            // callback still picks the right cell after the loop has moved on.
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(mActivity, orgin_image, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                if (loader != null && loader.imageView.getRootView() != round_img_one.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, finalPosition == 0 ? round_img_one : round_img_two, tileWidth / 2, coverHeight);
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView.getRootView() != round_img_one.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(orgin_image, finalPosition == 0 ? round_img_one : round_img_two, tileWidth / 2, coverHeight);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            if (loader != null && loader.imageView.getRootView() != round_img_one.getRootView()) {
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(orgin_image, i == 0 ? round_img_one : round_img_two, tileWidth / 2, coverHeight);
                            loader.load();
                        }
                    }
                    llViewLayout.addView(doubleView, tileWidth, coverHeight);
                    break;
                case 3:
                    llViewLayout.removeAllViews();
                    View tripleView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                    final RoundedImageView round_image_simple = tripleView.findViewById(R.id.round_image_simple);
                    final RoundedImageView round_image_double = tripleView.findViewById(R.id.round_image_double);
                    final RoundedImageView round_image_triple = tripleView.findViewById(R.id.round_image_triple);

                    round_image_simple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(0));
                        }
                    });

                    round_image_double.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(1));
                        }
                    });

                    round_image_triple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(2));
                        }
                    });

                    for (int i = 0; i < imageUrls.size(); i++) {
                        final String originImages = imageUrls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(originImages)) {
                            DrawableTypeRequest<String> load = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            load.load(originImages).centerCrop().error(R.mipmap.shadow);
                            // The first cell takes half the width at full height, and the other
                            // two each take half width and half height: with tileWidth 1080 that
                            // is 540x810 for the first and 540x405 for each of the others.
                            if (i == 0) {
                                load.override(tileWidth / 2, coverHeight).into(round_image_simple);
                            } else if (i == 1) {
                                load.override(tileWidth / 2, coverHeight / 2).into(round_image_double);
                            } else if (i == 2) {
                                load.override(tileWidth / 2, coverHeight / 2).into(round_image_triple);
                            }
                        } else if (originImages.startsWith("https://youtu.be/")) {
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(mActivity, originImages, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // The same root-view rule applies to thumbnails
                                                // resolved from YouTube links, which arrive after
                                                // the loop has finished.
                                                if (loader != null && loader.imageView.getRootView() != round_image_simple.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(result, round_image_simple, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(result, round_image_double, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, round_image_triple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView.getRootView() != round_image_simple.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(originImages, round_image_simple, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(originImages, round_image_double, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(originImages, round_image_triple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            if (loader != null && loader.imageView.getRootView() != round_image_simple.getRootView()) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(originImages, round_image_simple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(originImages, round_image_double, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(originImages, round_image_triple, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }

                    }
                    llViewLayout.addView(tripleView, tileWidth, coverHeight);
                    break;
                case 4:
                    llViewLayout.removeAllViews();
                    View quarticView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                    final RoundedImageView round_image_simple4 = quarticView.findViewById(R.id.round_image_simple);
                    final RoundedImageView round_image_double4 = quarticView.findViewById(R.id.round_image_double);
                    final RoundedImageView round_image_triple4 = quarticView.findViewById(R.id.round_image_triple);
                    final RoundedImageView round_image_quartic = quarticView.findViewById(R.id.round_image_quartic);
                    round_image_simple4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(0));
                        }
                    });

                    round_image_double4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(1));
                        }
                    });

                    round_image_triple4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(2));
                        }
                    });

                    round_image_quartic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimplePlayActivity.play(mActivity, imageUrls.get(3));
                        }
                    });

                    for (int i = 0; i < imageUrls.size(); i++) {
                        final String originImages = imageUrls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(originImages)) {
                            DrawableTypeRequest<String> load = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            load.load(originImages).centerCrop().error(R.mipmap.shadow);
                            // Glide-loaded cells in the four-tile layout are all sized tileWidth/2
                            // by coverHeight/2.
                            load.override(tileWidth / 2, coverHeight / 2);
                            if (i == 0) {
                                load.into(round_image_simple4);
                            } else if (i == 1) {
                                load.into(round_image_double4);
                            } else if (i == 2) {
                                load.into(round_image_triple4);
                            } else {
                                load.into(round_image_quartic);
                            }
                        } else if (originImages.startsWith("https://youtu.be/")) {
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(mActivity, originImages, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                if (loader != null && loader.imageView.getRootView() != round_image_simple4.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(result, round_image_simple4, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(result, round_image_double4, tileWidth / 2, coverHeight / 2);
                                                } else if (finalPosition == 2) {
                                                    loader = new ThumbLoader(result, round_image_triple4, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, round_image_quartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView.getRootView() != round_image_simple4.getRootView()) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(originImages, round_image_simple4, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(originImages, round_image_double4, tileWidth / 2, coverHeight / 2);
                                                } else if (finalPosition == 2) {
                                                    loader = new ThumbLoader(originImages, round_image_triple4, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(originImages, round_image_quartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            if (loader != null && loader.imageView.getRootView() != round_image_simple4.getRootView()) {
                                loader.triggerStop();
                                loader = null;
                            }
                            // Each direct video gets its own thread; the root-view check keeps
                            // earlier threads of this same grid running.
                            if (i == 0) {
                                loader = new ThumbLoader(originImages, round_image_simple4, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(originImages, round_image_double4, tileWidth / 2, coverHeight / 2);
                            } else if (i == 2) {
                                loader = new ThumbLoader(originImages, round_image_triple4, tileWidth / 2, coverHeight / 2);

                            } else {
                                loader = new ThumbLoader(originImages, round_image_quartic, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();

                        }

                    }
                    llViewLayout.addView(quarticView, tileWidth, coverHeight);
                    break;
            }
        } else {
            // Without any media the whole media card is hidden.
            cvTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the story's chain comments and splits them by Message. An empty Message counts as a
     * forward and any other as a comment, so messages "", "nice", "" give 2 forwards and 1
     * comment.
     */
    private void loadForwardAndComments() {
        ChainUtil.getComments(mChat.getExtraInfo("onchain"), mChat.getTitle(), true, "60", 10000, new ChainListCallback() {
            @Override
            public void callback(boolean isSyc, List<Chat> list) {
                if (isSyc) {
                    int forwardCount = 0;
                    int commentCount = 0;
                    for (Chat chat : list) {
                        if (TextUtils.isEmpty(chat.Message)) {
                            forwardCount++;
                            // If any forward came from the signed-in chain account, the icon is
                            // shown selected and green, which also blocks another forward tap.
                            if (chat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                            }
                        } else {
                            commentCount++;
                        }
                    }
                    // Counters change only on a successful query; on failure they keep whatever
                    // text they had.
                    tvTotalForward.setText(String.valueOf(forwardCount));
                    tvTotalComment.setText(String.valueOf(commentCount));
                }
            }
        });
    }

    /**
     * Asks the like contract whether the signed-in account has liked this story. The resulting
     * selection decides whether the next like tap sends a like or an unlike.
     */
    private void loadLike() {
        PersistStorage storage = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP);
        final String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.isLiked(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME,
                pvk, mChat.getTitle(), new StateCallback() {
                    @Override
                    public void callback(boolean isSyc) {
                        ivUserLike.setSelected(isSyc);
                        if (isSyc) {
                            ivUserLike.setColorFilter(Color.RED);
                        } else {
                            ivUserLike.setColorFilter(null);
                        }
                    }
                });
    }


    /**
     * Loads the author profile and, on the UI thread when ret is 1 and a profile arrived, shows
     * its first name and avatar.
     */
    private void loadUserInfo(Long auid) {
        UserProxy.getInstance().getProfile(auid, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            if (event != null) {
                                mProfile = event;
                                nameView.setText(mProfile.FirstName);
                                // Copies the profile's names and account id into the chat. Later
                                // avatar, menu and follow calls then use the profile's LastName as
                                // the chain account name.
                                mChat.m_FirstName = mProfile.FirstName;
                                mChat.m_LastName = mProfile.LastName;
                                mChat.AccountID = mProfile.getAccountId();
                                // The avatar uses initials from both names and a background color
                                // derived from the account id, sized to the icon's layout width.
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(
                                        event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()),
                                        iconView.getLayoutParams().width, iconView);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Left empty: this holder only binds a single entry through bindData.
     */
    @Override
    public void bindDates(List<Entry> data) {

    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        if (width > 0) {
            mainContent.getLayoutParams().width = width;
            tileWidth = width;
            coverHeight = width * 3 / 4;
        } else {
            mainContent.getLayoutParams().width = SystemUtil.getScreenWidth(mActivity);
            tileWidth = SystemUtil.getScreenWidth(mActivity);
            coverHeight = SystemUtil.getScreenWidth(mActivity) * 3 / 4;
        }
    }

    /**
     * Worker thread that extracts one frame from a video URL, caches it as a .thumb file, and
     * posts it to its ImageView. load decides whether the thread runs at all.
     */
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        private final ImageView imageView;
        private final int width;
        private final int height;
        /**
         * Cache file path for the extracted frame; load sets it before starting the thread, and
         * run writes the frame there.
         */
        String mPath;
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop. A stopped thread still saves the frame to the cache but no
         * longer posts it to the view.
         */
        private boolean running = true;
        /**
         * The no-argument Handler uses the looper of the thread that creates the loader, so the
         * bitmap is set on that thread rather than on the worker.
         */
        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bitmap obj = (Bitmap) message.obj;
                imageView.setImageBitmap(obj);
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
            // map. Any failure is printed and leaves frame null, and the retriever is released in
            // every case.
            retriever = new MediaMetadataRetriever();
            String signUrl = TransferMgr.signUrl(videoUrl);
            Bitmap frame = null;
            try {
                retriever.setDataSource(signUrl, new HashMap<String, String>());
                frame = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // Only a successfully extracted frame is cached and shown; on failure the view keeps
            // whatever it had.
            if (frame != null) {
                FileUtil.saveBitmap(frame, new File(mPath));
                if (running) {
                    Message message = uiHandler.obtainMessage(0, frame);
                    uiHandler.sendMessage(message);
                }
            }
            // Clears the holder's loader field when the thread finishes, whether or not it still
            // refers to this loader.
            loader = null;
        }

        /**
         * Can run before the thread has started, in which case retriever is still null and only
         * the flag is set; release errors are ignored.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null)
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
        }

        /**
         * The cache name comes from Util.parseFileName(videoUrl) plus ".thumb" in the "video"
         * directory. A cached file is shown through Glide with no thread. Since a Thread can be
         * started only once, each loader must have load called at most once, as every caller here
         * does.
         */
        private void load() {
            String name = Util.parseFileName(videoUrl);
            File sbuVideo = FileUtil.getDirectory("video");
            File image = new File(sbuVideo, name + ".thumb");
            if (!sbuVideo.exists()) {
                sbuVideo.mkdirs();
            }
            if (image.exists()) {
                Glide.with(imageView.getContext()).load(image).centerCrop().override(width, height).error(R.mipmap.shadow).into(imageView);
            } else {
                // mPath must be set before start() so that run has a path to write the frame to.
                mPath = image.getAbsolutePath();
                start();
                // The holder keeps only the latest loader. A single tile stops it first; a grid
                // cell only when it belongs to an earlier bind's tiles (another root view), so
                // the cells of one grid all keep loading.
                loader = this;
            }
        }
    }
}
