package com.garmeren.module.fund.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaign page's list: the campaign itself first (its tile as header), then the donations,
 * comments and updates in the order they are appended.
 */
public class ContentListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int VIEWTYPE_HEADER = 0;
    private static final int VIEWTYPE_ITEM = 1;

    private final Activity mActivity;
    private final int tileWidth;
    private final List<Entry> mData = new ArrayList<>();
    private Event fund;
    private FundViewHolder header;

    /**
     * listView is not kept; the adapter needs only the activity and the tile width.
     */
    public ContentListAdapter(Activity activity, RecyclerView listView, int tileWidth) {
        this.mActivity = activity;
        this.tileWidth = tileWidth;
    }

    public void setFund(Event fund) {
        this.fund = fund;
    }

    public void appendData(Entry entry) {
        mData.add(entry);
        // Only the new row is announced, so the rows already shown are not rebound.
        notifyItemInserted(mData.size() - 1);
    }

    public void appendDatas(List<Entry> entries) {
        int start = mData.size();
        mData.addAll(entries);
        // Notified as one range that starts at the old size; an empty list announces zero rows.
        notifyItemRangeInserted(start, entries.size());
    }

    /**
     * Time of the last row appended, for the next page; null while only the campaign is listed.
     */
    public Long getLastItemTime() {
        // Row 0 is the campaign itself, so a time is returned only once at least one other row
        // follows it.
        if (mData.size() > 1) {
            return mData.get(mData.size() - 1).getTime();
        }
        return null;
    }

    /**
     * The campaign's tile at the top, once it has been laid out; null before.
     */
    public FundViewHolder getHeader() {
        return header;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is chosen by identity: row 0 must be the same object passed to setFund, or it
        // is drawn as an ordinary row.
        return position == 0 && mData.get(0) == fund ? VIEWTYPE_HEADER : VIEWTYPE_ITEM;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        if (viewType == VIEWTYPE_HEADER) {
            // The last header created is kept, so getHeader returns the tile that is on screen.
            header = new FundViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_fund, parent, false));
            // The tile already heads the campaign's page, so a tap must not open that page again.
            header.opensOnTap = false;
            holder = header;
        } else {
            holder = new FundItemChatViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_chat, parent, false));
        }
        holder.setActivity(mActivity);
        // Every row gets the campaign as its channel, whatever kind of row it is.
        holder.setChannel(fund);
        holder.setAdapter(this);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The width is set before bindData, so a holder can use it while binding.
        holder.setTileWidth(tileWidth);
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
