package com.garmeren.android.view.item;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.DateUtil;

/**
 * The top of a match's page: the head of the item with when the match is played and what a seat
 * costs.
 */
public class ItemMatchViewHolder extends ItemFullHeadViewHolder {
    private final TextView priceView;
    private final TextView startView;

    public ItemMatchViewHolder(View itemView) {
        super(itemView);
        priceView = itemView.findViewById(R.id.price_amount_view);
        startView = itemView.findViewById(R.id.tv_start_time);
    }

    @Override
    public void bindData(Entry data) {
        super.bindData(data);
        if (data instanceof Chat) {
            Chat match = (Chat) data;
            // The match's Points are shown as the seat's price.
            priceView.setText(String.valueOf(match.Points));
            // Falls back to the creation time when TakenTime is null or 0.
            long start = match.TakenTime != null && match.TakenTime > 0 ? match.TakenTime : match.CreateTime;
            startView.setText(DateUtil.formatTime(start, "yyyy-MM-dd HH:mm"));
        }
    }
}
