package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a channel shown one card at a time, like a TV: the started page plays its video
 * (or shows its picture for PICTURE_TIME ms) and then the pager moves on; after the last page the
 * end listener is told. A tap opens the entry.
 */
public class EntryPageAdapter extends HVPagerAdapter implements CardAdapter {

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
        pause();
        mDatas.clear();
        mDatas.addAll(datas);
        mViews.clear();
        notifyDataSetChanged();
    }

    public void appendData(List<? extends Entry> datas) {
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * The time of the last entry, for the next page of the command; null when empty.
     */
    public Long getLastItemTime() {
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
        CardView card = (CardView) LayoutInflater.from(mActivity).inflate(R.layout.entry_page_card, container, false);
        ImageView imageView = (ImageView) card.findViewById(R.id.image_view);
        TextView titleView = (TextView) card.findViewById(R.id.title_view);
        titleView.setText(!TextUtils.isEmpty(entry.getTitle()) ? entry.getTitle() : entry.getContent());
        String picture = pictureOf(entry);
        if (!TextUtils.isEmpty(picture)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(picture)).fit().centerCrop().into(imageView);
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entry instanceof Chat) {
                    ActivityHelper.goItem(mActivity, EventProxy.getInstance().getEventInCache(mChannelId), (Chat) entry);
                } else if (entry instanceof Event) {
                    ActivityHelper.goEvent(mActivity, (Event) entry);
                }
            }
        });
        container.addView(card);
        if (mBaseElevation == 0) {
            mBaseElevation = card.getCardElevation();
        }
        card.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        while (mViews.size() <= position) {
            mViews.add(null);
        }
        mViews.set(position, card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView card = (CardView) object;
        ((VideoView) card.findViewById(R.id.video_view)).stopPlayback();
        container.removeView(card);
        if (position < mViews.size()) {
            mViews.set(position, null);
        }
    }

    private static String pictureOf(Entry entry) {
        if (entry instanceof Chat) {
            return ((Chat) entry).FileUrl;
        } else if (entry instanceof Event) {
            return ((Event) entry).CoverUrl;
        }
        return null;
    }

    private static String videoOf(Entry entry) {
        if (entry instanceof Chat) {
            String url = ((Chat) entry).PageUrl;
            if (url != null && (url.endsWith(".mp4") || url.endsWith(".m3u8"))) {
                return url;
            }
        }
        return null;
    }

    /**
     * Plays the page at position (stopping any other) and moves on when it is done.
     */
    public void start(final int position) {
        pause();
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        playing = position;
        CardView card = getCardViewAt(position);
        String video = videoOf(mDatas.get(position));
        if (card != null && video != null) {
            final VideoView videoView = (VideoView) card.findViewById(R.id.video_view);
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    next(position);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    next(position);
                    return true;
                }
            });
            videoView.setVideoURI(Uri.parse(TransferMgr.signUrl(video)));
            videoView.start();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next(position);
                }
            }, PICTURE_TIME);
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
            playing = -1;
            tobeEndListener.toBeEnd();
        }
    }

    public void pause() {
        playing = -1;
        handler.removeCallbacksAndMessages(null);
        for (CardView card : mViews) {
            if (card != null) {
                VideoView videoView = (VideoView) card.findViewById(R.id.video_view);
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }
    }
}
