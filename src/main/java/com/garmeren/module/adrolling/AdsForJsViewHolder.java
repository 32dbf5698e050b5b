package com.garmeren.module.adrolling;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

/**
 * A tile of the on-chain ads lists (channels with StartUp 55): an ad (a Chat read from the
 * adrolling contract) shows its picture, title, text, owner and the points it still pays, and
 * opens AdsForJsItemActivity; an advertiser (an on-chain Event) shows its name and opens its
 * channel. The layout item_ads_forjs holds image_view, title_view, description_view,
 * owner_name_view and points_view.
 */
public class AdsForJsViewHolder extends BaseViewHolder<Entry> {
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView ownerView;
    private final TextView pointsView;
    /**
     * Kept for the click handler, which acts on the last bound entry.
     */
    private Entry entry;

    public AdsForJsViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        ownerView = (TextView) itemView.findViewById(R.id.owner_name_view);
        pointsView = (TextView) itemView.findViewById(R.id.points_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before bindData, or without an activity, does nothing (see
                // onSingleClicked).
                onSingleClicked();
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        entry = data;
        if (data instanceof Chat) {
            Chat chat = (Chat) data;
            titleView.setText(chat.Title);
            descriptionView.setText(chat.Message);
            ownerView.setText(chat.EOS_ADROLLING_ITEM_CHAIN_OWNER);
            // For example, points 5 with a null budget shows "5 / ".
            pointsView.setText(chat.Points + " / " + (chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE == null ? "" : chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE));
            // Visibility is set in every branch because the holder is reused across rows.
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                imageView.setVisibility(View.VISIBLE);
                Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else if (data instanceof Event) {
            Event event = (Event) data;
            titleView.setText(event.DeviceName);
            descriptionView.setText(event.getAccountName());
            // Cleared so that a reused holder keeps no owner or points from an earlier ad.
            ownerView.setText("");
            pointsView.setText("");
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void onSingleClicked() {
        if (mActivity == null || entry == null) {
            return;
        }
        if (entry instanceof Chat) {
            // The ad goes over as Gson JSON, which AdsForJsItemActivity reads back into a Chat.
            AdsForJsItemActivity.go(mActivity, new Gson().toJson(entry));
        } else if (entry instanceof Event) {
            ActivityHelper.goEvent(mActivity, (Event) entry);
        }
    }
}
