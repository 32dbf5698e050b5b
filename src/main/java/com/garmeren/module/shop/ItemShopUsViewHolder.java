package com.garmeren.module.shop;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChangedQuantityEvent;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A shop item's page: cover, title, description, price, a quantity chooser (each change goes on
 * the bus for the cart) and the item's comments, newest first, from the list the page keeps.
 */
public class ItemShopUsViewHolder extends BaseViewHolder<Entry> {
    /**
     * The page's list, read on every bind. Changes to it show only after the page rebinds this
     * holder.
     */
    private final List<Comment> comments;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView priceView;
    private final TextView quantityView;
    private final LinearLayout commentContainer;
    /**
     * Starts at 1 and is kept across rebinds; bindData shows it but never resets it.
     */
    private int quantity = 1;

    public ItemShopUsViewHolder(View itemView, List<Comment> comments) {
        super(itemView);
        this.comments = comments;
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        quantityView = (TextView) itemView.findViewById(R.id.tv_count);
        commentContainer = (LinearLayout) itemView.findViewById(R.id.content_layout);
        itemView.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuantity(quantity + 1);
            }
        });
        itemView.findViewById(R.id.down_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never goes below 1. Adding has no upper limit.
                if (quantity > 1) {
                    setQuantity(quantity - 1);
                }
            }
        });
    }

    /**
     * Every change posts the new value for the cart, for example 1 to 2 posts 2. The starting 1 is
     * never posted.
     */
    private void setQuantity(int quantity) {
        this.quantity = quantity;
        quantityView.setText(String.valueOf(quantity));
        EventBus.getBus().post(new ChangedQuantityEvent(quantity));
    }

    @Override
    public void bindData(Entry data) {
        // Anything but an Event leaves the previous content showing.
        if (!(data instanceof Event)) {
            return;
        }
        Event item = (Event) data;
        titleView.setText(item.DeviceName);
        descriptionView.setText(item.Description);
        int price = item.CashPoints == null ? 0 : item.CashPoints;
        priceView.setText(itemView.getContext().getString(R.string.usd) + " " + price);
        quantityView.setText(String.valueOf(quantity));
        if (!TextUtils.isEmpty(item.CoverUrl) && !item.CoverUrl.contains(".mp4")) {
            coverView.setVisibility(View.VISIBLE);
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(item.CoverUrl)).fit().centerCrop().into(coverView);
        } else {
            coverView.setVisibility(View.GONE);
        }
        // Cleared first so a rebind does not repeat comment rows.
        commentContainer.removeAllViews();
        if (comments != null) {
            for (Comment comment : comments) {
                // Comments without text get no row.
                if (TextUtils.isEmpty(comment.Message)) {
                    continue;
                }
                TextView row = new TextView(itemView.getContext());
                row.setText(comment.getAccountName() + ": " + comment.Message);
                // Raw pixels, not dp.
                row.setPadding(0, 8, 0, 8);
                commentContainer.addView(row);
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
