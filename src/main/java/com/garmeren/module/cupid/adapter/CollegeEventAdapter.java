package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.Collections;
import java.util.List;

/**
 * The college card stack: each card is one college, paged through its map, school info,
 * admission, future job and website (CollegeLayoutAdapter). mData is the stack (item 0 on top),
 * pageData every college loaded so far.
 */
public class CollegeEventAdapter extends RecyclerView.Adapter<CollegeEventAdapter.CollegeViewHolder> {
    /**
     * One page per section: map, school info, admission, future job, website.
     */
    private static final int PAGES = 5;

    private final List<Event> mData;
    private final List<Event> pageData;
    private final Activity mActivity;
    private final Bundle savedInstanceState;
    private boolean isLandscape;

    public interface PopCurrentItemCallBack {
        void popCurrentItem(Event event);
    }

    /**
     * The lists are kept as given, so the caller and the adapter share them.
     */
    public CollegeEventAdapter(List<Event> mData, List<Event> pageData, Activity activity, Bundle savedInstanceState) {
        this.mData = mData;
        this.pageData = pageData;
        this.mActivity = activity;
        this.savedInstanceState = savedInstanceState;
    }

    public void setType(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public List<Event> getData() {
        return mData;
    }

    /**
     * Hands on the college on top of the stack (null when it is empty) without taking it off.
     */
    public void popItem(PopCurrentItemCallBack callBack) {
        // The stack is unchanged. callBack is called even for an empty stack, so it must not be
        // null.
        callBack.popCurrentItem(mData.isEmpty() ? null : mData.get(0));
    }

    public Long getLastItemTime() {
        for (int i = pageData.size() - 1; i >= 0; i--) {
            Long time = pageData.get(i).getTime();
            if (time != null && time > 0) {
                return time;
            }
        }
        return 0L;
    }

    public int getNextDataPage() {
        // Counts every entry, unlike the cupid adapter: 10 loaded gives 11, none gives 0.
        return pageData.isEmpty() ? 0 : pageData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isLandscape ? 2 : 1;
    }

    @Override
    public CollegeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CollegeViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.college_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CollegeViewHolder holder, int position) {
        Event college = mData.get(position);
        holder.titleView.setText(college.getTitle());
        holder.pagesAdapter.setType(isLandscape);
        // Every page gets the same college. The list from nCopies is immutable.
        holder.pagesAdapter.setData(Collections.nCopies(PAGES, college));
        holder.pagesAdapter.notifyDataSetChanged();
        // A reused holder starts on the first page, not where the previous college was left.
        holder.pager.scrollToPosition(0);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class CollegeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final RecyclerViewPager pager;
        final CollegeLayoutAdapter pagesAdapter;

        CollegeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.college_title);
            pager = (RecyclerViewPager) itemView.findViewById(R.id.college_pager);
            // Each holder makes its own pages adapter once and keeps it across rebinds.
            pagesAdapter = new CollegeLayoutAdapter(mActivity, savedInstanceState, pager);
            pager.setAdapter(pagesAdapter);
        }
    }
}
