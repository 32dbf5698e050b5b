/*
 * Binds one list item for a story kept on the chain. The Chat it gets either has an empty message,
 * shown as a forward, or a JSON message parsed into EosHotNewsBean, which fills the text, time and
 * an image or a video thumbnail. bindData resets per-item state and then starts three asynchronous
 * lookups: the poster's app profile, whether the current account liked the story, and the counts
 * of forwards and comments. The click listeners are set up once in the constructor and read
 * whatever mChat and eosHotNewsBean were bound last. Like, forward, follow and delete go through
 * ChainUtil, signed with a private key read from PersistStorage under keys built from the app and
 * the account id. Video thumbnails come from a ThumbLoader thread that caches a frame on disk and
 * hands it back through uiHandler, while the field loader tracks the active thread so a rebind can
 * stop it.
 */
package com.garmeren.module.eos.holder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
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
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Must be bound with a Chat, because bindData casts the Entry it receives; one instance is reused
 * for many items, so all per-item state lives in fields that bindData rewrites.
 */
public class ItemCommentViewHolder extends BaseViewHolder<Entry> {

    /**
     * Parsed form of mChat.Message, or null when the message is empty; the share listener refuses
     * to share while it is null.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Thumbnail thread working for this holder, or null. A video bind stops the previous thread
     * and replaces it, and a finished thread clears this field only while it is still the current
     * one.
     */
    private ThumbLoader loader;
    /**
     * Item passed to the last bindData call; the more, share and cover listeners read it without a
     * null check, so they expect a bind to have happened before a click.
     */
    private Chat mChat;
    /**
     * App profile of the poster, cleared on each bind and filled either by the lookup in bindData
     * or on demand by the avatar click.
     */
    private Event mProfile;

    /**
     * The no-argument Handler attaches to the looper of the thread that builds the holder, so the
     * Bitmap posted by ThumbLoader as msg.obj is set on the cover image from that thread; every
     * message is handled the same way, whatever its what code.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap img = (Bitmap) msg.obj;
            userStoryContainer.setImageBitmap(img);
        }
    };


    private TextView nameView;
    private ImageView iconView;
    private ImageView userStoryContainer;
    private final TextView tvMessage;
    private final LinearLayout commentContentView;
    private final TextView tvTotalComment;
    private final TextView tvTotalForward;
    private final TextView timeView;
    private final TextView tvTotalLike;
    private final CardView cvImageView;
    private final ImageView ivUserLike;
    private final ImageView ivForwardView;
    private final ImageView ivPlayIcon;
    private final ImageView shareItem;
    private int width;

    /**
     * Finds all child views once and installs every click listener here; the listeners read the
     * mutable fields, so one set of listeners serves each item the holder is recycled for.
     */
    public ItemCommentViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.user_icon);
        commentContentView = (LinearLayout) itemView.findViewById(R.id.comment_content_view);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        nameView = (TextView) itemView.findViewById(R.id.user_name);
        cvImageView = (CardView) itemView.findViewById(R.id.cv_image_view);
        ivPlayIcon = (ImageView) itemView.findViewById(R.id.iv_play_icon);
        userStoryContainer = (ImageView) itemView.findViewById(R.id.cover_image_view);
        tvMessage = (TextView) itemView.findViewById(R.id.message_view);
        tvTotalComment = (TextView) itemView.findViewById(R.id.tv_total_comment);
        tvTotalForward = (TextView) itemView.findViewById(R.id.tv_total_forward);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        tvTotalLike = (TextView) itemView.findViewById(R.id.tv_total_like);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        shareItem = (ImageView) itemView.findViewById(R.id.share_item);
        // The forward icon starts unselected and untinted, because its selected state is what
        // blocks a second forward.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        ImageView commentView = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ImageView moreView = (ImageView) itemView.findViewById(R.id.iv_more);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a cached profile directly; without one it resolves the profile only when a
                // follow contract id is configured, since the chain lookup needs it. With neither,
                // the tap does nothing.
                if (mProfile != null || (mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileFollowCotractId))) {
                    if (mProfile != null) {
                        ActivityHelper.goEvent(mActivity, mProfile);
                    } else {
                        // Maps the chain account name to an app account id and then fetches that
                        // profile; the result is cached in mProfile, so a later tap skips both
                        // calls.
                        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
                            @Override
                            public void callback(boolean state, String account, String accountName) {
                                if (state && !TextUtils.isEmpty(account)) {
                                    // Long.valueOf throws NumberFormatException if the account
                                    // string is not a decimal number.
                                    UserProxy.getInstance().getProfile(Long.valueOf(account), new EventCallback() {
                                        @Override
                                        public void callback(Event event) {
                                            // The field write and the navigation run on the UI
                                            // thread, the same thread on which bindData resets
                                            // mProfile.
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
                // Signing key for chain actions, stored per app and per account id; it is the
                // empty string when none was saved.
                final String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                        .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                List<NameValue> options = new ArrayList<>();
                // Own posts get only a delete option; posts by others get follow or unfollow,
                // chosen only after the chain answers about the relationship.
                if (mChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                    options.add(new NameValue(mActivity.getString(R.string.delete), 1));
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int code) {
                            if (code == 1) {
                                // Option code 1 deletes the story named by its onchain extra and
                                // its title, signed by the current account; the outcome is shown
                                // only as a toast.
                                ChainUtil.deleteStory(mChat.getExtraInfo("onchain"), AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.getTitle(), pvk, new StateCallback() {
                                    @Override
                                    public void callback(boolean succ) {
                                        if (succ) {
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
                    // Asks whether the current account follows the poster; the dialog is built
                    // inside the callback, so it appears only after this call returns.
                    ChainUtil.isFollowing(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                        @Override
                        public void callback(boolean b) {
                            if (b) {
                                // When already following, a second query checks whether the poster
                                // follows back; if so, a send-message option (code 4) is added
                                // next to unfollow (code 3).
                                ChainUtil.isFollower(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.m_LastName, new StateCallback() {
                                    @Override
                                    public void callback(boolean follower) {
                                        NameValue value = new NameValue(mActivity.getString(R.string.unfollow), 3);
                                        options.add(value);
                                        if (follower) {
                                            NameValue item = new NameValue(mActivity.getString(R.string.send_message), 4);
                                            options.add(item);
                                        }
                                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                            @Override
                                            public void onOptionSelected(int code) {
                                                if (code == 3) {
                                                    // Unfollow goes through the same call as follow,
                                                    // with the flag set to true here and to false for
                                                    // option code 2.
                                                    ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, true, new StateCallback() {
                                                        @Override
                                                        public void callback(boolean b) {
                                                            if (b) {
                                                                Toast.makeText(mActivity, "successful", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(mActivity, "failed", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else if (code == 4) {
                                                    // Opens the message screen for the poster under the
                                                    // follow contract id.
                                                    EosMessageActivity.go(mActivity, AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, "");
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // When not following, the only option is follow, with code 2.
                                NameValue value = new NameValue(mActivity.getString(R.string.follow), 2);
                                options.add(value);
                                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                    @Override
                                    public void onOptionSelected(int code) {
                                        if (code == 2) {
                                            ChainUtil.sendFollowApi(AppConfiguration.get().profileFollowCotractId, AppConfiguration.get().EOS_ACCOUNT_NAME, mChat.m_LastName, pvk, false, new StateCallback() {
                                                @Override
                                                public void callback(boolean b) {
                                                    if (b) {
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

        userStoryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays PageUrl when it is present and FileUrl otherwise; for example, an empty
                // PageUrl with a set FileUrl plays FileUrl, and if both are empty the tap is
                // ignored.
                if (!TextUtils.isEmpty(mChat.PageUrl) || !TextUtils.isEmpty(mChat.FileUrl)) {
                    SimplePlayActivity.play(mActivity, TextUtils.isEmpty(mChat.PageUrl) ? mChat.FileUrl : mChat.PageUrl);
                }
            }
        });

        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items of type 404 open nothing; any other type opens the story detail screen.
                if (mChat != null && mChat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, mChat);
                }
            }
        });

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forward is sent at most once per bind, because the selected state blocks
                // repeat taps; it is set on success below, or by loadForwardAndComments when this
                // account has already forwarded.
                if (mChat != null && mChat.Type != 404 && !ivForwardView.isSelected()) {
                    String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                            .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // Forwards are posted as comments on the story, and loadForwardAndComments
                    // tells them apart from real comments by their empty Message.
                    ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", "", pvk, new StateCallback() {
                        @Override
                        public void callback(boolean succ) {
                            // On failure the icon stays as it was and no toast appears, so the
                            // user can tap again.
                            if (succ) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                Toast.makeText(mActivity, "forward success", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liking needs a configured like contract id. The request asks for the opposite of
                // the current selected state, so each confirmed tap toggles the like.
                if (mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileStoryLikeId)) {
                    String pri = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                            .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    ChainUtil.setLikeApi(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME,
                            mChat.getTitle(), pri, !ivUserLike.isSelected(), "", new StateCallback() {
                                @Override
                                public void callback(boolean succ) {
                                    if (succ) {
                                        // The icon flips only after the chain confirms. For
                                        // example, if the icon was selected, the request sent
                                        // false, and on success the tint and the selection are
                                        // cleared.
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
                // Sharing needs a parsed news bean, which exists only for items with a non-empty
                // message; otherwise a toast says the item can't be shared.
                if (!TextUtils.isEmpty(mChat.Message) && eosHotNewsBean != null) {
                    final List<NameValue> pair = NameValue.list();
                    pair.add(new NameValue("type", 83));
                    // The new chat post points back to the chain story through the trID and
                    // onchain values packed into extrainfo.
                    pair.add(new NameValue("extrainfo", "#trID=" + mChat.getTitle() + " #onchain=" + mChat.getExtraInfo("onchain")));

                    // Optional fields are added only when they are non-empty, so the post carries
                    // just the bean values that exist.
                    if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                        pair.add(new NameValue("title", eosHotNewsBean.getTitle()));
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        pair.add(new NameValue("message", eosHotNewsBean.getDescription()));
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        pair.add(new NameValue("pageurl", eosHotNewsBean.getVideo_url()));
                    }

                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        pair.add(new NameValue("fileurl", eosHotNewsBean.getImage_url()));
                    }
                    // The current time in milliseconds makes the field set differ between two
                    // shares of the same item.
                    pair.add(new NameValue("tmp", System.currentTimeMillis()));
                    // Posts to the configured vchatid, or to a fixed id when it is null; the
                    // created chat is then registered as a share item to get the share URL used
                    // below.
                    ChatProxy.getInstance().chatApi((AppConfiguration.get().vchatid != null ? AppConfiguration.get().vchatid : 2046552L), null, pair, new ChatCallback() {
                        @Override
                        public void callback(Chat chat) {
                            if (ret == 1 && chat != null) {
                                ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat1, List<Comment> list) {
                                        if (ret == 1 && chat1 != null) {
                                            // The share text is the chat title, or its message
                                            // when the title is empty; the image URL is the chat's
                                            // FileUrl when set and null otherwise, and the
                                            // launcher icon is decoded as the bitmap.
                                            final ShareEntry shareEntry = new ShareEntry(5, "shared From(" + mActivity.getResources().getString(R.string.app_name) + ")",
                                                    !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                                    chat1.getShareUrl(), !TextUtils.isEmpty(chat.FileUrl) ? chat.FileUrl : null,
                                                    chat.getAccountName(), "", chat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                            // ShareHelper is called on the UI thread, not on the
                                            // thread that delivered this callback.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ShareHelper.sendShare(mActivity, shareEntry);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Toast.makeText(mActivity, "you can't share that item", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }


    /**
     * Runs for each item the holder shows; an Entry that is not a Chat makes the cast throw
     * ClassCastException.
     */
    @Override
    public void bindData(Entry entry) {
        this.mChat = (Chat) entry;
        // Clears state left over from the previous item before the async lookups fill it again:
        // the cached profile, and the forward mark, which loadForwardAndComments sets again if
        // this account forwarded.
        mProfile = null;
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        // An empty message marks a forward: it shows the forward prefix, hides the media card,
        // blanks the time and drops the bean so sharing is refused.
        if (TextUtils.isEmpty(mChat.Message)) {
            tvMessage.setText(mActivity.getString(R.string.forward) + "://");
            eosHotNewsBean = null;
            cvImageView.setVisibility(View.GONE);
            timeView.setText("");
        } else {
            loadJson();
        }
        // Resolves the chain account name to an app account and then replaces the poster's names
        // and AccountID on mChat with the profile values. The callbacks run later, so the profile
        // is applied only while the holder still shows the same item.
        final Chat boundChat = mChat;
        ChainUtil.getAccountID(AppConfiguration.get().profileFollowCotractId, mChat.m_LastName, new IDCallback() {
            @Override
            public void callback(boolean state, String account, String accountName) {
                if (state && !TextUtils.isEmpty(account)) {
                    UserProxy.getInstance().getProfile(Long.valueOf(account), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && boundChat == mChat) {
                                        mProfile = event;
                                        // These writes change what the listeners later send:
                                        // m_LastName then holds the profile's last name, and the
                                        // more menu and avatar lookup compare it and pass it to
                                        // the chain.
                                        mChat.AccountID = event.getAccountId();
                                        mChat.m_LastName = mProfile.LastName;
                                        mChat.m_FirstName = mProfile.FirstName;
                                        nameView.setText(mProfile.FirstName);
                                        // Draws the avatar from the account id, with initials from
                                        // Util.getShortName and a background colour derived from
                                        // the id, sized to the icon's layout width.
                                        FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                                Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // Like state and the forward and comment counts load independently and may finish in any
        // order.
        loadLike();
        loadForwardAndComments();
    }

    /**
     * Called only when mChat.Message is non-empty. It parses the message into the bean and shows
     * the image, a video thumbnail or no media card, with the image URL taking precedence when
     * both are set. Gson throws if the text is not JSON that fits the bean.
     */
    private void loadJson() {
        eosHotNewsBean = new Gson().fromJson(mChat.Message, EosHotNewsBean.class);
        if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
            ivPlayIcon.setVisibility(View.GONE);
            cvImageView.setVisibility(View.VISIBLE);
            userStoryContainer.setVisibility(View.VISIBLE);
            // The target size comes from Util.resize, given the screen width and the view's layout
            // height; Picasso then center-crops to that size.
            int[] size = Util.resize(SystemUtil.getScreenWidth(mActivity), userStoryContainer.getLayoutParams().height);
            Picasso.with(mActivity).load(eosHotNewsBean.getImage_url()).centerCrop().resize(size[0], size[1]).into(userStoryContainer);
        } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
            ivPlayIcon.setVisibility(View.VISIBLE);
            cvImageView.setVisibility(View.VISIBLE);
            // A thumbnail thread from an earlier bind is stopped first, so the frame it is still
            // fetching is not posted into this item's image.
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            // The thread is stored before load, so run can recognise itself as the current loader;
            // load shows a cached thumbnail at once or starts the thread.
            loader = new ThumbLoader(eosHotNewsBean.getVideo_url());
            loader.load();
        } else {
            cvImageView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
            tvMessage.setText(mActivity.getString(R.string.forward) + "://");
        } else {
            tvMessage.setText(eosHotNewsBean.getDescription());
        }

        // Relative time text built from the bean's create_time.
        timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), eosHotNewsBean.getCreate_time()));
    }

    /**
     * Fetches the replies to the story named by its onchain extra and its title, and splits them
     * into forwards and comments by whether Message is empty. For example, replies with messages
     * "", "hi" and "" give 2 forwards and 1 comment.
     */
    private void loadForwardAndComments() {
        ChainUtil.getComments(mChat.getExtraInfo("onchain"),
                mChat.getTitle(), true, "60", 10000, new ChainListCallback() {
                    @Override
                    public void callback(boolean succ, List<Chat> chatList) {
                        if (succ) {
                            int total = 0;
                            int totalForward = 0;
                            // entries without a message are forwards, the rest are comments
                            for (Chat item : chatList) {
                                if (TextUtils.isEmpty(item.Message)) {
                                    totalForward++;
                                    // A forward by the current account marks the forward icon
                                    // selected and green, which also turns off the forward tap.
                                    if (item.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)) {
                                        ivForwardView.setSelected(true);
                                        ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                    }
                                } else {
                                    total++;
                                }
                            }
                            // The counts are written only on success; after a failure the counters
                            // keep whatever text they already had.
                            tvTotalForward.setText(String.valueOf(totalForward));
                            tvTotalComment.setText(String.valueOf(total));
                        }
                    }
                });
    }

    /**
     * Asks the like contract whether the current account liked this story, identified by its
     * title, and mirrors the answer in the icon: selected with a red tint, or neither.
     */
    private void loadLike() {
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.isLiked(AppConfiguration.get().profileStoryLikeId, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, mChat.getTitle(), new StateCallback() {
            @Override
            public void callback(boolean b) {
                ivUserLike.setSelected(b);
                if (b) {
                    ivUserLike.setColorFilter(Color.RED);
                } else {
                    ivUserLike.setColorFilter(null);
                }
            }
        });

    }

    /**
     * Does nothing here; this holder is filled only through bindData.
     */
    @Override
    public void bindDates(List<Entry> entries) {

    }

    /**
     * Applies the tile width to the layout params of the comment area and keeps the value in
     * width.
     */
    @Override
    public void setTileWidth(int width) {
        commentContentView.getLayoutParams().width = width;
        this.width = width;
    }


    /**
     * Worker thread that grabs a frame from a video URL, saves it to the .thumb file chosen in
     * load, and posts it to uiHandler unless it has been stopped. load must be used instead of
     * start, because it sets mPath first.
     */
    private class ThumbLoader extends Thread {
        /**
         * Absolute path of the cache file; load sets it before the thread starts.
         */
        String mPath;
        /**
         * Created on the worker thread in run, and released either there or by triggerStop from
         * another thread.
         */
        private MediaMetadataRetriever retriever;
        /**
         * Volatile, so a stop requested on the UI thread is seen by the worker before it posts the
         * bitmap.
         */
        private volatile boolean running = true;

        private final String videoUrl;

        ThumbLoader(String url) {
            videoUrl = url;
        }

        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            // The URL is signed through TransferMgr before use, and an empty header map goes to
            // setDataSource.
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap img = null;
            try {
                retriever.setDataSource(url, new HashMap<String, String>());
                // With no argument, getFrameAtTime returns a representative frame, or null when
                // none can be extracted.
                img = retriever.getFrameAtTime();
            } catch (Exception ex) {
                // Any failure leaves img null, so nothing is saved or posted.
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up
                }
            }

            if (img != null) {
                // The frame is saved even after a stop, so a later bind of the same video finds
                // the cache file and starts no thread.
                File file = new File(mPath);
                FileUtil.saveBitmap(img, file);
                // Posting is skipped once triggerStop has run, which keeps a frame from an old
                // item out of the rebound holder.
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, img);
                    uiHandler.sendMessage(msg);
                }
            }
            // This clears the shared field only if no newer loader has replaced this one since it
            // started.
            if (loader == this) {
                loader = null;
            }
        }

        /**
         * Clears running and releases the retriever, if run has already created it; release
         * failures are ignored.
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
         * The cache file is named after the URL's parsed file name plus .thumb in the video
         * directory. For a parsed name N it is N.thumb, and the directory is created if it is
         * missing.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File videoDir = FileUtil.getDirectory("video");
            File file = new File(videoDir, fileName + ".thumb");
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            // A cached thumbnail is loaded by Picasso and no thread starts; otherwise mPath is set
            // and the frame grab begins.
            if (file.exists()) {
                Picasso.with(mActivity).load(file).into(userStoryContainer);
            } else {
                mPath = file.getAbsolutePath();
                start();
                // loader already points at this thread from loadJson, so this assignment only
                // confirms it as the current loader.
                loader = this;
            }
        }
    }
}
