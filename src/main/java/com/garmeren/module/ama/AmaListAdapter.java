/*
 * Feeds a staggered-grid RecyclerView a mixed Entry list. getItemViewType turns Event entries into
 * full-width header tiles and every other entry into an AmaContentTile row. The most recently
 * created header holders are kept in public fields so outer code can reach them, for example
 * AmaAskTile.setPoint2. setTileWidth should be called before binding, because each bind passes the
 * stored width to the holder first.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AmaListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Activity mActivity;

    /**
     * These view-type values are what getItemViewType returns and onCreateViewHolder switches on;
     * both must stay in step.
     */
    private static final int AMA_TILE_PROFILE = 0;
    private static final int AMA_TILE_SET = 1;
    private static final int AMA_TILE_ASK = 2;
    private static final int AMA_TILE_ENTRY = 3;

    private List<Entry> dataList = new ArrayList<>();
    private int tileWidth;

    /**
     * Each field is overwritten whenever a holder of that type is created, so it refers to the
     * latest one.
     */
    public AmaProfileTile profileTile;
    public AmaSetTile setTile;
    public AmaAskTile askTile;

    public AmaListAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setTileWidth(int width) {
        tileWidth = width;
    }

    /**
     * Copies the items into the adapter's own list, replacing everything; appendDataList below
     * keeps existing items. Both redraw the whole list.
     */
    public void setDataList(List<Entry> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void appendDataList(List<Entry> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case AMA_TILE_PROFILE:
                profileTile = new AmaProfileTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_profile, parent, false));
                profileTile.setActivity(mActivity);
                return profileTile;
            case AMA_TILE_SET:
                setTile = new AmaSetTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_set_point, parent, false));
                setTile.setActivity(mActivity);
                return setTile;
            case AMA_TILE_ASK:
                askTile = new AmaAskTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_ask, parent, false));
                askTile.setActivity(mActivity);
                return askTile;
            case AMA_TILE_ENTRY:
                AmaContentTile tile = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                tile.setActivity(mActivity);
                return tile;
        }

        // Reached only for a type outside the four constants, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // AmaContentTile.bindData reads the answer image's layout width when loading the avatar,
        // so the width has to be set before binding.
        holder.setTileWidth(tileWidth);
        holder.bindData(dataList.get(position));

    }

    @Override
    public int getItemViewType(int position) {
        // An Event at position 0 becomes the profile tile. Later Events become the set tile when
        // the absolute account ID is the current user's, and the ask tile otherwise. For example,
        // [Event, Event(own), Chat] maps to 0, 1, 3.
        Entry entry = dataList.get(position);
        if (entry instanceof Event) {
            if (position == 0) {
                return AMA_TILE_PROFILE;
            }

            if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                return AMA_TILE_SET;
            } else {
                return AMA_TILE_ASK;
            }
        }

        return AMA_TILE_ENTRY;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        // Header tiles span every column of the staggered grid; content rows take a single column.
        if (holder instanceof AmaProfileTile || holder instanceof AmaAskTile || holder instanceof AmaSetTile) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }

    /**
     * Scans from the end and returns the first positive time. For example, times [5, 9, null] skip
     * the null and return 9; with no positive time the result is 0.
     */
    public Long getLastItemTime() {
        for (int i = 1; i <= dataList.size(); i ++) {
            Entry entry = dataList.get(dataList.size() - i);
            if (entry.getTime() != null && entry.getTime() > 0) {
                return entry.getTime();
            }
        }

        return 0L;
    }

    /**
     * Counts Chat entries and returns one more than the count when there are any. For example, 20
     * chats give 21, and none gives 0.
     */
    public int getNextDataPage() {
        int size = 0;
        for (Entry entry : dataList) {
            if (entry instanceof Chat) {
                ++ size;
            }
        }

        return size > 0 ? size + 1 : size;
    }

}
