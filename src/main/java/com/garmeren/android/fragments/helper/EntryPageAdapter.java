package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.fund.holder.ChatMediaPageHolder;
import com.garmeren.module.xingzuo.ConstellationPageHolder;
import com.garmeren.module.xingzuo.RedeemPageHolder;
import com.garmeren.module.zodiac.ZodiacPageHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The pages of a channel shown one card at a time, like a TV: the started page plays its video
 * (or shows its picture for PICTURE_TIME ms) and then the pager moves on; after the last page the
 * end listener is told. A tap opens the entry.
 */
public class EntryPageAdapter extends HVPagerAdapter implements CardAdapter {

    /**
     * How long a picture page is shown, in ms.
     */
    static final long PICTURE_TIME = 5000;

    public interface OnPlayToEndListener {
        void toBeEnd();
    }

    private final Activity mActivity;
    private final Long mChannelId;
    private final List<Entry> mDatas = new ArrayList<>();
    private final List<CardView> mViews = new ArrayList<>();
    private final Handler handler = new Handler();
    private HVViewPager pagerRef;
    private OnPlayToEndListener tobeEndListener;
    private float mBaseElevation;
    private int playing = -1;

    public EntryPageAdapter(Activity activity, Long channelId) {
        mActivity = activity;
        mChannelId = channelId;
    }

    public void setPagerRef(HVViewPager pager) {
        pagerRef = pager;
    }

    public void setTobeEndListener(OnPlayToEndListener listener) {
        tobeEndListener = listener;
    }

    public void setData(List<? extends Entry> datas) {
        // Paused first so timers and video listeners of the old pages can't move the pager over
        // the new list.
        pause();
        mDatas.clear();
        mDatas.addAll(datas);
        // Cards are dropped too. Since getItemPosition returns POSITION_NONE, the pager builds
        // every page again.
        mViews.clear();
        notifyDataSetChanged();
    }

    public void appendData(List<? extends Entry> datas) {
        // Unlike setData, the playing page keeps playing.
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * The time of the last entry, for the next page of the command; null when empty.
     */
    public Long getLastItemTime() {
        // Skips entries whose time is null or not positive, searching back from the end.
        for (int i = mDatas.size() - 1; i >= 0; i--) {
            Long time = mDatas.get(i).getTime();
            if (time != null && time > 0) {
                return time;
            }
        }
        return null;
    }

    public int getNextDataPage() {
        return mDatas.isEmpty() ? 0 : mDatas.size() + 1;
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Null for a page not built yet or already destroyed.
        return position < mViews.size() ? mViews.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Entry entry = mDatas.get(position);
        BasePageHolder<Chat> page = pageOf(entry, container);
        if (page != null) {
            page.bind((Chat) entry, position, mDatas.size());
            return add(container, position, page.getView());
        }
        CardView card = (CardView) LayoutInflater.from(mActivity).inflate(R.layout.entry_page_card, container, false);
        ImageView imageView = (ImageView) card.findViewById(R.id.image_view);
        TextView titleView = (TextView) card.findViewById(R.id.title_view);
        // Falls back to the content when there is no title.
        titleView.setText(!TextUtils.isEmpty(entry.getTitle()) ? entry.getTitle() : entry.getContent());
        String picture = pictureOf(entry);
        if (!TextUtils.isEmpty(picture)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(picture)).fit().centerCrop().into(imageView);
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Event opens. A tap on another entry does nothing.
                if (entry instanceof Event) {
                    ActivityHelper.goEvent(mActivity, (Event) entry);
                }
            }
        });
        return add(container, position, card);
    }

    /**
     * The page of a chat: a held constellation (a zodiac chat of a sign, SubType 25..36) or, for the
     * "#redeem" stand-in of a sign not held, the page that redeems it; another zodiac chat, or a copy
     * of one (a fav or share carrying its "#gene"), on a zodiac page; any other chat on a media page.
     * Null for an entry that isn't a chat (a plain entry card).
     */
    private BasePageHolder<Chat> pageOf(Entry entry, ViewGroup container) {
        if (!(entry instanceof Chat)) {
            return null;
        }
        Chat chat = (Chat) entry;
        // Compared this way so a null Type counts as not zodiac.
        boolean zodiac = Integer.valueOf(Chat.TYPE_ZODIAC).equals(chat.Type);
        // SubType above 24 marks a constellation. A "#redeem" chat gets the redeem page instead.
        if (zodiac && chat.SubType != null && chat.SubType > 24) {
            return chat.hasExtraInfo("redeem") ? new RedeemPageHolder(mActivity, container, mChannelId)
                    : new ConstellationPageHolder(mActivity, container, mChannelId);
        }
        return zodiac || chat.hasExtraInfo("gene") ? new ZodiacPageHolder(mActivity, container, mChannelId)
                : new ChatMediaPageHolder(mActivity, container, mChannelId);
    }

    private CardView add(ViewGroup container, int position, CardView card) {
        container.addView(card);
        // The first card added sets the base elevation for all cards.
        if (mBaseElevation == 0) {
            mBaseElevation = card.getCardElevation();
        }
        card.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        // Padded with nulls because pages can be built in any order, and mViews is indexed by
        // position.
        while (mViews.size() <= position) {
            mViews.add(null);
        }
        mViews.set(position, card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView card = (CardView) object;
        if (card.getTag() instanceof BasePageHolder) {
            ((BasePageHolder) card.getTag()).release();
        }
        container.removeView(card);
        // mViews may be shorter than position after setData cleared it.
        if (position < mViews.size()) {
            mViews.set(position, null);
        }
    }

    private static String pictureOf(Entry entry) {
        if (entry instanceof Event) {
            return ((Event) entry).CoverUrl;
        }
        return null;
    }

    private static String videoOf(Entry entry) {
        if (entry instanceof Chat) {
            String url = ((Chat) entry).PageUrl;
            // Only .mp4 and .m3u8 addresses count as videos. Any other page moves on after
            // PICTURE_TIME.
            if (url != null && (url.endsWith(".mp4") || url.endsWith(".m3u8"))) {
                return url;
            }
        }
        return null;
    }

    /**
     * Plays the page at position (stopping any other) and moves on when it is done: its page holder
     * starts it, and a video page moves on at the video's end (instead of playing it again).
     */
    public void start(final int position) {
        // Clears the playing mark and pending timers of the page shown before.
        pause();
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        // next() acts only for this position, so a late end from an earlier page is ignored.
        playing = position;
        CardView card = getCardViewAt(position);
        // The card may not be built yet. Then the page gets the picture timer even if it has a
        // video.
        View videoView = card != null ? card.findViewById(R.id.video_view) : null;
        if (videoView instanceof ItemVideoView && videoOf(mDatas.get(position)) != null) {
            ((ItemVideoView) videoView).setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    next(position);
                }
            });
            ((ItemVideoView) videoView).setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    next(position);
                    // Returning true marks the error handled. The pager moves on instead of
                    // stopping here.
                    return true;
                }
            });
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next(position);
                }
            }, PICTURE_TIME);
        }
        if (card != null && card.getTag() instanceof BasePageHolder) {
            ((BasePageHolder) card.getTag()).start();
        }
    }

    private void next(int position) {
        if (playing != position) {
            return;
        }
        if (position + 1 < mDatas.size()) {
            if (pagerRef != null) {
                pagerRef.setCurrentItem(position + 1, true);
            }
        } else if (tobeEndListener != null) {
            // Cleared before the listener runs so it can start a page again. With no listener the
            // last page stays marked as playing.
            playing = -1;
            tobeEndListener.toBeEnd();
        }
    }

    public void pause() {
        playing = -1;
        // Drops every pending picture timer. Video listeners remain, but next() ignores them once
        // playing is -1.
        handler.removeCallbacksAndMessages(null);
        for (CardView card : mViews) {
            if (card != null && card.getTag() instanceof BasePageHolder) {
                ((BasePageHolder) card.getTag()).pause();
            }
        }
    }
}
