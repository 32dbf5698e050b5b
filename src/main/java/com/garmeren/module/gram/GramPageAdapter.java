/*
 * Adapts a list of Chat items into card pages for a pager, keeps a position-indexed list of the
 * live CardViews, and switches video playback between them. Pages are built through
 * CardHolderFactory, added to the container and bound at once. Each card's tag carries its holder,
 * which destroyItem, start and pause read back. appendData replaces the whole data set, and
 * getItemPosition then makes every page rebuild. The holder field tracks the most recently created
 * or started holder, and setRotatingScreenItemSize and setCountdown act on that one.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.factory.CardHolderFactory;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public  class GramPageAdapter extends HVPagerAdapter implements CardAdapter {
    /**
     * Indexed by page position; a slot is null where a page was destroyed or skipped.
     */
    private List<CardView> mViews ;
    private HVViewPager hvViewPager;
    private List<Chat> mDatas;
    /**
     * Zero until the first card is built, then fixed to that card's elevation.
     */
    private float mBaseElevation;
    private Activity mActivity;
    private Long mChannelId;
    /**
     * The last holder created or touched by start or pause; null before any page exists.
     */
    private CardDeforeHolder holder;
    private Event mEvent;

    public GramPageAdapter(HVViewPager hvViewPager , Activity context ,Long mChannelId ) {
        this.hvViewPager = hvViewPager;
        mActivity = context;
        mDatas =  new ArrayList<>();
        mViews = new ArrayList<>();
        this.mChannelId = mChannelId;
        // The native player libraries are loaded only when the CPU architecture check passes.
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }

    }
    /**
     * This constructor leaves hvViewPager null, and that null is what the factory receives.
     */
    public GramPageAdapter(Activity context ,Long mChannelId,Event mEvent ) {
        mActivity = context;
        mDatas =  new ArrayList<>();
        mViews = new ArrayList<>();
        this.mChannelId = mChannelId;
        this.mEvent = mEvent;
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public void setEvent(Event mEvent) {
        this.mEvent = mEvent;
    }

    /**
     * Replaces the data rather than appending to it; the notify call then rebuilds every page.
     */
    public void appendData(List<Chat> chatList){
        mDatas.clear();
        mDatas.addAll(chatList);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null when no card exists yet; otherwise the slot itself may be null, and the
        // position must be below the list size.
        return mViews.size() > 0 ? mViews.get(position) :null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        holder = new CardHolderFactory().getHolder(hvViewPager ,position,mDatas.get(position),mActivity,container,mChannelId,mEvent);
        if (holder != null && holder.getView() != null) {
            container.addView(holder.getView());
            holder.bindData(mDatas.get(position));
            // Only the first card sets the base elevation; every card then gets eight times that
            // as its maximum, for example base 4 gives 32.
            if (mBaseElevation == 0) {
                mBaseElevation = holder.getView().getCardElevation();
            }

            holder.getView().setMaxCardElevation(mBaseElevation * 8);
            // Missing slots before position are filled with null, so add appends at position; a
            // recreated page reuses its slot.
            if (mViews.size() > position) {
                mViews.set(position, holder.getView());
            } else {
                // For example, with two slots and position 4, nulls fill slots 2 and 3 and the
                // card goes into slot 4.
                while (mViews.size() < position) {
                    mViews.add(null);
                }
                mViews.add(holder.getView());
            }
        }
        return  holder.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView view =(CardView) object;
        // The object is the CardView returned by instantiateItem, so its tag yields the holder
        // whose video is released.
        CardDeforeHolder destroyedHolder = (CardDeforeHolder) view.getTag();
        destroyedHolder.release();
        container.removeView(view);
        // The slot is nulled rather than removed, so later indexes still match page positions.
        mViews.set(position, null);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: always recreate pages on data change
        return -2;
    }

    public void start(int position) {
          // Every live card is paused first, so at most the card at this position plays
          // afterwards.
          pause();
            if ( mDatas.size() > 0 &&  mViews.size() > 0) {
                CardView view =  mViews.get(position);
                if (view != null) {
                    holder = (CardDeforeHolder) view.getTag();
                    holder.start();
                }
            }
    }

    public void pause() {
        // After the loop, holder points at the last live card in list order.
        for(CardView view :mViews){
            if(view != null){
                holder = (CardDeforeHolder) view.getTag();
                holder.pause();
            }
        }
    }
    public void setRotatingScreenItemSize() {
       // Acts only on the most recently tracked holder, not on every page.
       if (holder != null){
           holder.setTextSize();
       }

    }

    public void setCountdown(boolean start ,long currentTime ,int count) {
        holder.setCountdown(start,currentTime,count);
    }

}
