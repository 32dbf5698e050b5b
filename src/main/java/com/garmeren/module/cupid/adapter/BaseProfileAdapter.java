package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.module.cupid.holder.BaseInfoViewHolder;
import com.garmeren.module.cupid.view.CardItemAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * The cupid card stack. mData holds the cards still to decide on (item 0 is the top card),
 * pageData every entry loaded so far (for paging), and data a spare copy used while the stack is
 * rebuilt for a new orientation.
 */
public class BaseProfileAdapter extends RecyclerView.Adapter<BaseInfoViewHolder> {
    private final Activity mActivity;
    private final Event mEvent;
    private final List<Entry> mData = new ArrayList<>();
    private final List<Entry> pageData = new ArrayList<>();
    private final List<Entry> data = new ArrayList<>();
    private boolean isLandscape;
    private RecyclerView recyclerView;

    public interface PopItemRemoveCallBack {
        void popItemRemoved(Entry item, boolean isEmpty);
    }

    public static BaseProfileAdapter createAdapter(Event event, Activity activity) {
        return new BaseProfileAdapter(event, activity);
    }

    private BaseProfileAdapter(Event event, Activity activity) {
        this.mEvent = event;
        this.mActivity = activity;
    }

    public void setType(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    /**
     * The live list, not a copy; changes reach the screen only after the caller notifies the
     * adapter.
     */
    public List<Entry> getMData() {
        return mData;
    }

    public List<Entry> getData() {
        return data;
    }

    public void clearMData() {
        mData.clear();
    }

    public void clearPageData() {
        pageData.clear();
    }

    public void clearData() {
        data.clear();
    }

    /**
     * These appends do not notify the adapter.
     */
    public void appendMData(List<? extends Entry> list) {
        mData.addAll(list);
    }

    public void appendPageData(List<? extends Entry> list) {
        pageData.addAll(list);
    }

    public void appendData(List<? extends Entry> list) {
        data.addAll(list);
    }

    /**
     * Takes the top card off the stack as the pass (1) or like button does, throwing it to that
     * side, and hands it on with whether the stack is now empty.
     */
    public void popItem(int direction, PopItemRemoveCallBack callBack) {
        // An empty stack does nothing, and the callback is not called.
        if (mData.isEmpty()) {
            return;
        }
        // The direction has to be set before the removal is notified so the animator throws this
        // card to that side.
        if (recyclerView != null && recyclerView.getItemAnimator() instanceof CardItemAnimator) {
            ((CardItemAnimator) recyclerView.getItemAnimator()).setRemoveDirection(direction);
        }
        // Removed from the list before notifying, so the item count already matches.
        Entry item = mData.remove(0);
        notifyItemRemoved(0);
        if (callBack != null) {
            // isEmpty tells the caller that the last card is gone.
            callBack.popItemRemoved(item, mData.isEmpty());
        }
    }

    /**
     * The time of the last loaded entry that has one, for the next page's request; 0 if none.
     */
    public Long getLastItemTime() {
        // Walks back from the newest entry, skipping entries with no time or a time of 0.
        for (int i = pageData.size() - 1; i >= 0; i--) {
            Long time = pageData.get(i).getTime();
            if (time != null && time > 0) {
                return time;
            }
        }
        return 0L;
    }

    /**
     * The number of the next entry to ask for: one past the data loaded so far, or 0 when nothing
     * is loaded.
     */
    public int getNextDataPage() {
        // Counts only Event, Chat, Comment and Like entries: 20 of them give 21, none gives 0.
        int size = 0;
        for (Entry entry : pageData) {
            if (entry instanceof Event || entry instanceof Chat || entry instanceof Comment || entry instanceof Like) {
                size++;
            }
        }
        return size > 0 ? size + 1 : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so popItem can reach the item animator.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // A different type per orientation keeps holders made for the other orientation from being
        // reused after setType.
        return isLandscape ? 2 : 1;
    }

    @Override
    public BaseInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both types use the same layout.
        BaseInfoViewHolder holder = new BaseInfoViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.cupid_card_item, parent, false));
        holder.setActivity(mActivity);
        holder.setChannel(mEvent);
        holder.setAdapter(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseInfoViewHolder holder, int position) {
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
