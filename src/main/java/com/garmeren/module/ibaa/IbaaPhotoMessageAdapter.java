/*
 * Pager adapter that shows one card per Chat in an HVViewPager. instantiateItem asks
 * CardHolderFactory for a holder per position, adds its CardView to the container and records the
 * card in mViews by position. destroyItem, start and pause get the holder back from the card's
 * tag. start plays the card at one position after pausing every built card. The holder field
 * refers to whichever holder one of these methods touched last, and setRotatingScreenItemSize
 * resizes only that one.
 */
package com.garmeren.module.ibaa;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.factory.CardHolderFactory;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.List;

public class IbaaPhotoMessageAdapter extends HVPagerAdapter implements CardAdapter{

    /**
     * Built cards by page position, with null for pages that are not built or already destroyed.
     */
    private List<CardView> mViews;
    private List<Chat> mDatas;
    /**
     * Elevation of the first card built, used as the base for every card's maximum elevation.
     */
    private float mBaseElevation;
    private Event mEvent;
    private Activity mActivity;
    private Long mChannelId;
    private CardDeforeHolder holder;
    private int mPosition;
    private HVViewPager hvViewPager;

    public IbaaPhotoMessageAdapter(HVViewPager hvViewPager, Activity activity, Long channelId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        this.mActivity = activity;
        this.mChannelId = channelId;
        this.hvViewPager = hvViewPager;
    }

    public void setEvent(Event event) {
        this.mEvent = event;
    }

    /**
     * Replaces the chat list rather than extending it, and rebuilds all pages (see
     * getItemPosition).
     */
    public void appendData(List<Chat> chats) {
        mDatas.clear();
        mDatas.addAll(chats);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null before any card has been built.
        return mViews.size() > 0 ? mViews.get(position): null;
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
    public Object instantiateItem(ViewGroup container, int position) {
        holder = new CardHolderFactory().getHolder(hvViewPager,position, mDatas.get(position), mActivity, container, mChannelId, mEvent);
        if(holder != null && holder.getView() != null) {
            container.addView(holder.getView());
            holder.bindData(mDatas.get(position));
            // Zero means no base yet, so only the first card built sets it; e.g. a card elevation
            // of 2 gives every later card a maximum elevation of 16.
            if (mBaseElevation == 0) {
                mBaseElevation = holder.getView().getCardElevation();
            }
            holder.getView().setMaxCardElevation(mBaseElevation * 8.0F);
            // mViews is indexed by page position; missing slots are padded with null, so pages
            // may be built in any order.
            while (mViews.size() <= position) {
                mViews.add(null);
            }
            mViews.set(position, holder.getView());
        }

        return holder.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView cardView = (CardView) object;
        // The holder is read back from the card's tag and released before the card leaves the
        // container.
        holder = (CardDeforeHolder) cardView.getTag();
        holder.release();
        container.removeView((CardView) object);
        // Every position clears its own slot.
        mViews.set(position, null);
    }

    public void start(int position) {
        // Every built card is paused first, so only the card at position is started afterwards.
        pause();
        // Nothing starts when there is no data or the position has no slot yet.
        if(mDatas.size() > 0 && mViews.size() > position) {
            CardView cardView = mViews.get(position);
            if (cardView != null) {
                holder = (CardDeforeHolder) cardView.getTag();
                holder.start();
            }
        }
    }

    public void pause() {
        for(CardView cardView: mViews) {
            if(cardView != null) {
                holder = (CardDeforeHolder) cardView.getTag();
                holder.pause();
            }
        }
    }

    /**
     * Only the holder touched last gets the new text size.
     */
    public void setRotatingScreenItemSize() {
        if(holder != null) {
            holder.setTextSize();
        }
    }

    public void setCurrentPagePosition(int position){
        this.mPosition = position;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 reports every item as changed, so all pages are rebuilt on a data change
        return -2;
    }
}
