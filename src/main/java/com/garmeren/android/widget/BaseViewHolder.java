package com.garmeren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every list tile: holds the activity, channel and adapter the list hands on, binds one
 * entry, and routes single and double taps of a tile (setOnMultiClick) to onSingleClicked and
 * onDoubleClicked.
 */
public abstract class BaseViewHolder<T extends Entry> extends RecyclerView.ViewHolder {
    /**
     * A tap followed by another within this many ms counts as a double tap.
     */
    public static final int DOUBLE_CLICK_TIME = 300;

    /**
     * Intent extra of a screen opened to pick an item: its tiles hand the picked item back on the
     * bus and close the screen instead of opening it.
     */
    public static final String EXTRA_SELECT_FUNCTION = "selectFunction";

    public boolean shouldFullSpan = false;

    protected Activity mActivity;
    protected Event channel;
    protected RecyclerView.Adapter adapter;
    protected List<Entry> datas;

    /**
     * Views already found, by id. An id missing from the layout is stored as null, so it is
     * searched for again on every call.
     */
    private SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A holder over one inflated layout, for adapters that fill the views themselves through
     * getView.
     */
    public static BaseViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // A given convertView is reused and layoutId is not inflated. parent only supplies layout
        // params, and the new view is not attached to it.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseViewHolder<Entry>(view) {
            @Override
            public void bindData(Entry data) {
            }

            @Override
            public void setTileWidth(int width) {
            }
        };
    }

    /**
     * Unchecked: asking for the wrong view type throws ClassCastException where the result is
     * assigned, not here.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public abstract void bindData(T data);

    public abstract void setTileWidth(int width);

    /**
     * The whole list this tile is shown in, for tiles that open the list around themselves.
     */
    public void bindDates(List<Entry> datas) {
        this.datas = datas;
    }

    public void onRecycled() {
    }

    /**
     * Called when the list goes away, for tiles that registered receivers or players.
     */
    public void unregister() {
    }

    public void onDestroy() {
    }

    public void switchSelectStyle() {
    }

    public void onSingleClicked() {
    }

    public void onDoubleClicked() {
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setChannel(Event channel) {
        this.channel = channel;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * True when the screen holding this tile was opened to pick an item.
     */
    public boolean isSelectFunction() {
        // With no activity or intent this is false, so tiles open items as usual.
        return mActivity != null && mActivity.getIntent() != null
                && mActivity.getIntent().getBooleanExtra(EXTRA_SELECT_FUNCTION, false);
    }

    /**
     * Routes taps on the view: one tap to onSingleClicked once the double-tap time has passed
     * without a second tap, two taps to onDoubleClicked.
     */
    public void setOnMultiClick(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            // Taps seen since the last single or double tap was handled, kept per view.
            private int count = 0;

            private final Runnable single = new Runnable() {
                @Override
                public void run() {
                    // A second tap removes this runnable and resets count before it runs, so only
                    // a lone tap reaches onSingleClicked.
                    if (count == 1) {
                        onSingleClicked();
                    }
                    count = 0;
                }
            };

            @Override
            public void onClick(View v) {
                count++;
                // The first tap waits DOUBLE_CLICK_TIME (300 ms). A second tap inside that window
                // cancels the wait and counts as a double tap, with no single tap before it. A
                // third tap starts over.
                if (count == 1) {
                    v.postDelayed(single, DOUBLE_CLICK_TIME);
                } else {
                    v.removeCallbacks(single);
                    count = 0;
                    onDoubleClicked();
                }
            }
        });
    }

    /**
     * Opens one chat the way the lists open an item.
     */
    public void forChat(Chat chat) {
        // Nothing opens without a chat or an activity.
        if (chat == null || mActivity == null) {
            return;
        }
        ActivityHelper.goItem(mActivity, channel, chat);
    }

    /**
     * Plays the chats of the list this tile is in, starting at this tile.
     */
    public void forChatList() {
        if (mActivity == null || datas == null) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        // NO_POSITION (-1) while the tile is not bound, so then the whole list from 0 is played.
        int start = getAdapterPosition();
        // The adapter position is used as an index into datas, so datas must be in the adapter's
        // order.
        for (int i = Math.max(start, 0); i < datas.size(); i++) {
            Entry entry = datas.get(i);
            // Only chats with a positive ID are queued; other entries are skipped.
            if (entry instanceof Chat && ((Chat) entry).ID > 0) {
                ids.add(((Chat) entry).ID);
            }
        }
        // No chat from here on: no player is opened.
        if (ids.isEmpty()) {
            return;
        }
        // goPlay takes primitive longs, so the boxed IDs are copied into a long[].
        long[] playIds = new long[ids.size()];
        for (int i = 0; i < playIds.length; i++) {
            playIds[i] = ids.get(i);
        }
        AutoPlayActivity.goPlay(mActivity, playIds);
    }
}
