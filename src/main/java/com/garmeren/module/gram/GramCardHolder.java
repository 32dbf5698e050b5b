/*
 * Builds and drives one card page of a swipeable feed: the constructor inflates the card layout,
 * caches its child views and tags the CardView with this holder so a pager adapter can get the
 * holder back from the view. bindData fills in the title, message and relative time from a Chat.
 * It then shows either a resized still image or a looping, muted video preview, depending on
 * whether the chat has a page URL. A tap goes through forChat, which opens an event, an item page,
 * an autoplay list, a document in a browser or the stream player, depending on the chat's fields.
 * bindData must run before any tap, because the click handler reads the chat that bindData stores.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GramCardHolder extends CardDeforeHolder {
    /**
     * Used for inflating, image loading and screen-size lookups, and for posting event navigation
     * back to the main thread.
     */
    private Activity mContext;
    /**
     * Passed unchanged to the stream player when a tap falls through to the last branch of
     * forChat.
     */
    private Long mChannelId;
    private CardView cardView;
    private TextView title;
    private TextView time;
    private ItemVideoView videoView;
    private TextView channelView;
    private TextView nameView;
    private TextView descView;
    private RelativeLayout linearLayout;
    /**
     * Null until bindData runs; the click listener and both cover branches read the chat from
     * here.
     */
    private Chat mChat;
    private ImageView play;
    private ImageView imageView;

    @Override
    public void setCountdown(boolean start, long currentTime, int count) {
        super.setCountdown(start, currentTime, count);
    }

    /**
     * The chat argument is not stored here, so mChat stays null until bindData is called; the view
     * is inflated without attaching (false) so the adapter can add it to the container itself.
     */
    public GramCardHolder(Activity activity, ViewGroup viewGroup, Long channelId, Chat chat) {
        mContext = activity;
        mChannelId = channelId;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.card_page_item_view, viewGroup, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The adapter's destroyItem, start and pause recover this holder through the card's tag,
        // so the tag must stay set to the holder.
        cardView.setTag(this);
        title = (TextView) view.findViewById(R.id.textView_gram_card_title);
        time = (TextView) view.findViewById(R.id.textView_gram_card_time);
        videoView = (ItemVideoView) view.findViewById(R.id.cover_video_view);
        imageView = (ImageView) view.findViewById(R.id.cover_image_view);
        play = (ImageView) view.findViewById(R.id.play_imageView);
        channelView = (TextView) view.findViewById(R.id.channel_name_view);
        nameView = (TextView) view.findViewById(R.id.fund_name_view);
        descView = (TextView) view.findViewById(R.id.fund_desc_view);
        linearLayout = (RelativeLayout) view.findViewById(R.id.view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forChat(mChat);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        mChat = chat;
        // An empty title or message leaves whatever text the view already showed.
        if (!TextUtils.isEmpty(mChat.Title)) {
            title.setText(mChat.Title);
        }

        if (!TextUtils.isEmpty(mChat.Message)) {
            nameView.setText(mChat.Message);
        }

        String timeAgo = DateUtil.getDateTimeAgo(time.getContext(), mChat.ModifyTime);
        // The relative time string is followed directly by the localized suffix string, with no
        // separator added here.
        time.setText(timeAgo + time.getContext().getResources().getString(R.string.ago));

        // Chats without a page URL get a still-image cover; any page URL switches to the video
        // preview instead.
        if (TextUtils.isEmpty(mChat.PageUrl)) {
            // Only file names ending in png or jpg, in any case, load an image; other files leave
            // both cover views in whatever visibility they already had.
            if (chat.FileUrl.toLowerCase().endsWith("png") || chat.FileUrl.toLowerCase().endsWith("jpg")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                String imgpath = TransferMgr.signUrl(mChat.FileUrl);
                // The image is scaled to full screen width by screen height less 230dp, then
                // center-cropped. For example, a 1080x1920 screen where 230dp converts to 690
                // pixels gives a 1080x1230 target.
                Picasso.with(mContext).load(imgpath).resize(SystemUtil.getScreenWidth(mContext),
                        SystemUtil.getScreenHeight(mContext) - Util.dip2px(mContext, 230)).centerCrop().
                        into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The scale animation starts only after the bitmap has landed in
                                // the view.
                                ImageScaleAnimation scaleAnimation = new ImageScaleAnimation(imageView);
                                scaleAnimation.start();
                            }

                            @Override
                            public void onError() {
                                // On a failed load, the fixed drawable fills the slot so the card
                                // does not stay blank.
                                imageView.setImageResource(R.mipmap.shadow);
                            }
                        });
            }
        } else {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // The existing layout params are changed in place, so the video box is screen height
            // less 280dp, which is 50dp shorter than the image target.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = SystemUtil.getScreenWidth(mContext);
            params.height = SystemUtil.getScreenHeight(mContext) - Util.dip2px(mContext, 280);
            // The native player libraries are loaded before the video view is given its item and
            // started.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            videoView.setItem(mChat);
            videoView.startPlay();
            videoView.isPlaying();
            // loop the muted preview
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    // Restarting on completion makes the preview loop for as long as the card is
                    // bound.
                    videoView.startPlay();
                }
            });
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // Volume is set to zero on every prepare, so each looped restart also stays
                    // silent.
                    mp.setVolume(0.0f, 0.0f);
                }
            });
        }
    }

    /**
     * Branches are tried in order: a negative FromID, then a nonzero ReferenceID, then the types
     * 28, 29 and 30, then more than one related item, then a file extra; anything else goes to the
     * stream player.
     */
    @Override
    public void forChat(final Chat chat) {
        // A negative FromID is fetched as an event by its absolute value, so FromID -42 requests
        // event 42.
        if (chat.FromID < 0) {
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        // Navigation is wrapped in runOnUiThread, so goEvent runs on the main
                        // thread whichever thread delivers the callback.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext, event);
                            }
                        });
                    }
                }
            });
        } else if (chat.ReferenceID != 0l) {
            // Any nonzero ReferenceID, positive or negative, is fetched as an event by its
            // absolute value.
            EventProxy.getInstance().getEvent(Math.abs(chat.ReferenceID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext, event);
                            }
                        });
                    }
                }
            });

        } else if (chat.Type == 28 || chat.Type == 30 || chat.Type == 29) {

            ActivityHelper.goItem(mContext, null, chat);
        } else {
            // Only two or more related ids start the autoplay list; a single related id falls
            // through to the file or player handling.
            if (chat.relationItems != null && chat.relationItems.size() > 1) {
                // The array is sized to the list, so toArray fills it in place before it is
                // converted to primitives.
                Long[] longs = new Long[chat.relationItems.size()];
                AutoPlayActivity.goPlay(mContext, Util.toPrimitives(chat.relationItems.toArray(longs)));
            } else {
                if (chat.hasExtraInfo("file")) {
                    // These suffix checks are case-sensitive, unlike the image check in bindData;
                    // the signed URL is encoded so it survives as a query parameter of the viewer
                    // page.
                    if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
                        BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), "https://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                    } else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx"))) {
                        BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                    } else {
                        // Any other file extension opens the signed URL directly, with the back
                        // label as the page title.
                        BrowserActivity.goActivity(mContext, mContext.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
                    }
                } else {
                    // Chats with a nonzero ReferenceID were already sent to the event branch, so
                    // this path reaches the player with linkID equal to chat.ID and a final
                    // argument of 0.
                    Long linkID;
                    linkID = chat.ID;
                    if (chat.ReferenceID != 0l) {
                        linkID = Math.abs(chat.ReferenceID);
                    }
                    HLSPlayerActivity.play(mContext, mChannelId, linkID, null, null, chat.ReferenceID != 0l ? chat.ID : 0);
                }
            }
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void start() {
        // Playback controls act only when the video is the visible cover; image cards ignore
        // start, pause and release.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.startPlay();
            // The play overlay is hidden while the video runs, and pause shows it again.
            play.setVisibility(View.GONE);
        }
    }

    @Override
    public void pause() {
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.pausePlay();
            play.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        // Only a visible video is released, so image cards have nothing to free here.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE)
            videoView.release(true);
    }
}
