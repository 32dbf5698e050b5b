/*
 * Shows one Chat as a page in a paged view, either as an inline video over a blurred background or
 * as a plain image, with buttons to favorite, share, open details and go full screen. The
 * constructor inflates the card and wires every handler, and the handlers read mChat, so bind must
 * run before any tap. bind registers the holder on the event bus and release unregisters it, so
 * the two should stay paired for each bound item. start and pause drive playback only while the
 * video view is visible. A seek event for this chat's ID sets where the next playback starts.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ChatMediaPageHolder extends BasePageHolder<Chat> {

    private ItemVideoView videoView;
    private ImageView imageView;
    private View playBtn;
    private TextView titleView;
    private TextView indexView;
    private TextView nameView;
    private CardView cardView;
    /**
     * Assigned in bind; every click handler and the seek subscriber dereference it.
     */
    private Chat mChat;

    public ChatMediaPageHolder(Activity activity, ViewGroup container, Long channelId) {
        mActivity = activity;
        mContainer = container;
        mChannelId = channelId;
        View view = LayoutInflater.from(activity).inflate(R.layout.chat_media_page_item_view, mContainer, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // Tags the card with its holder, so the holder can be recovered from the view that getView
        // returns.
        cardView.setTag(this);
        playBtn = view.findViewById(R.id.play_button);
        videoView = (ItemVideoView) view.findViewById(R.id.video_view);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        indexView = (TextView) view.findViewById(R.id.index_text_view);

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room id is passed only when it is positive, otherwise null; the current
                // position is passed so the player can start from where inline playback stopped.
                HLSPlayerActivity.play(mActivity, mChannelId, mChat.ID,
                        (mChat.t_RoomId!=null&&mChat.t_RoomId>0)?mChat.t_RoomId:null,
                        videoView.getCurrentPosition(), null);
            }
        });

        videoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Pauses without releasing and shows the play button so the user can resume.
                videoView.pause();
                playBtn.setVisibility(View.VISIBLE);
                return true;
            }
        });

        view.findViewById(R.id.like_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                // The favorite request carries a fixed message plus the chat's title, file URL and
                // page URL.
                params.add(new NameValue("message", "From Youtube"));
                params.add(new NameValue("title", mChat.Title));
                params.add(new NameValue("fileurl", mChat.FileUrl));
                params.add(new NameValue("pageurl", mChat.PageUrl));

                ChatProxy.getInstance().chatApi(138529l, null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The callback's thread is not assumed, so the Toast is posted
                                // with runOnUiThread, because Android shows Toasts from the main
                                // thread.
                                Toast.makeText(mActivity, ret==1?"Add to favorite success":"Operation failed" , Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        view.findViewById(R.id.share_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                params.add(new NameValue("title", mChat.Title));
                params.add(new NameValue("message", mChat.Message));
                params.add(new NameValue("fileurl", mChat.FileUrl));
                params.add(new NameValue("pageurl", mChat.PageUrl));
                params.add(new NameValue("type", 11));
                // Picks subtype and reference from the sign of t_RoomId: a positive id gives
                // subtype 3 with the id as is; a negative one gives subtype 1 with the id negated
                // (e.g. -42 becomes 42); null or zero gives subtype 6 with the chat's own ID.
                if (mChat.t_RoomId!=null&&mChat.t_RoomId>0) {
                    params.add(new NameValue("subtype", 3));
                    params.add(new NameValue("referenceid", mChat.t_RoomId));
                } else if (mChat.t_RoomId!=null&&mChat.t_RoomId<0) {
                    params.add(new NameValue("subtype", 1));
                    params.add(new NameValue("referenceid", -mChat.t_RoomId));
                } else {
                    params.add(new NameValue("subtype", 6));
                    params.add(new NameValue("referenceid", mChat.ID));
                }
                ChatProxy.getInstance().chatApi(1470426l, null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        // Shares only when ret is 1 and a chat came back; in any other case the
                        // tap has no visible effect.
                        if (ret == 1 && chat != null) {
                            // The share text falls back to the message when the title is empty,
                            // and the image URL is signed only when FileUrl is present, otherwise
                            // null.
                            final ShareEntry entry = new ShareEntry(5, "From "+profile.getAccountName()
                                    +" (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(chat.Title)? chat.Title: chat.Message,
                                    chat.getShareUrl(),
                                    !TextUtils.isEmpty(chat.FileUrl)? TransferMgr.signUrl(chat.FileUrl):null,
                                    profile.getAccountName(), "", mChat);

                            // The entry is built in the callback, then handed to ShareHelper on
                            // the UI thread.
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
        });
        view.findViewById(R.id.more_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive room id opens the room; anything else, including null or negative,
                // opens the item page.
                if (mChat.t_RoomId!=null&&mChat.t_RoomId>0) {
                    RoomActivity.goActivity(mActivity, mChat.t_RoomId);
                } else {
                    ActivityHelper.goItem(mActivity, null, mChat);
                }
            }
        });
        view.findViewById(R.id.full_screen_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same arguments as a tap on the video, including the current position,
                // but through goPlayWithEmpty.
                HLSPlayerActivity.goPlayWithEmpty(mActivity, mChannelId, mChat.ID,
                        (mChat.t_RoomId!=null&&mChat.t_RoomId>0)?mChat.t_RoomId:null, videoView.getCurrentPosition(),
                        null);
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.startPlay();
                playBtn.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void bind(Chat item, int position, int count) {
        // Registers on every bind; release is the only place that unregisters.
        EventBus.getBus().register(this);
        mChat = item;

        titleView.setText(mChat.Title);
        // The position is shown unchanged, so a zero-based position 0 with count 5 reads "0 of 5".
        indexView.setText(position+" of "+count);

        // A non-empty PageUrl selects video mode; otherwise a non-empty FileUrl selects image
        // mode. If both are empty, the views keep whatever the previous bind left in them.
        if (!TextUtils.isEmpty(mChat.PageUrl)) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setAndroidPlayer();
            // Restarting on completion makes the inline video loop and keeps the play button
            // hidden.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    videoView.startPlay();
                    playBtn.setVisibility(View.GONE);
                }
            });
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                }
            });
            videoView.setItem(mChat);
            // The background is the FileUrl thumbnail at 640x360, blurred with radius 30. Without
            // a FileUrl, it is the account's face image at size 360, built from the initials and a
            // color keyed to the account id, blurred the same way.
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                final String url = TransferMgr.signUrl(mChat.FileUrl);
                Picasso.with(mActivity).load(url).resize(640, 360).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap resultBitmap = ImageUtil.blurImage(bitmap, 30, false);
                        imageView.setImageBitmap(resultBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else {
                FaceLoader.load(mActivity, mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName),
                        Util.getBackgroundColor(mChat.AccountID), 360, new FaceLoader.FaceHandler() {
                    @Override
                    public void handleBitmap(Bitmap bitmap) {
                        Bitmap resultBitmap = ImageUtil.blurImage(bitmap, 30, false);
                        imageView.setImageBitmap(resultBitmap);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(mChat.FileUrl)) {
            // In image mode the video view is hidden, which also makes start, pause and release
            // skip the player.
            videoView.setVisibility(View.GONE);
            String url = TransferMgr.signUrl(mChat.FileUrl);
            Picasso.with(mActivity).load(url).into(imageView);
        }
    }

    @Override
    public boolean start() {
        // Image pages ignore start, and the method returns true in both modes.
        if (videoView.getVisibility()==View.VISIBLE) {
            videoView.startPlay();
            playBtn.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public void pause() {
        // Shows the play button so a tap can resume where playback paused.
        if (videoView.getVisibility()==View.VISIBLE) {
            videoView.pausePlay();
            playBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        // Unregisters before touching the player, so no further seek events reach a released view.
        EventBus.getBus().unregister(this);
        if (videoView.getVisibility()==View.VISIBLE) {
            videoView.release(true);
        }
    }

    @Subscribe
    public void whenPlayerSeekTo(PlayerSeekToEvent event) {
        // Events for other items are ignored; a match only stores the position, so the next
        // playback starts there.
        if (event.itemId == mChat.ID.longValue()) {
            videoView.setStartPosition(event.position);
        }
    }

    @Override
    public CardView getView() {
        // The tagged card that the constructor set up, not the inflated root.
        return cardView;
    }
}
