package com.garmeren.android.view.item;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * The top of a special's page: its cover across the page (large on a tap) and its text.
 */
public class ItemSpecialTopHolder extends BaseViewHolder<Entry> {
    private final String coverUrl;
    private final String detail;
    private final long specialId;
    private final ImageView coverView;
    private final TextView detailView;

    public ItemSpecialTopHolder(View itemView, String coverUrl, String detail, long specialId, Activity activity) {
        super(itemView);
        this.coverUrl = coverUrl;
        this.detail = detail;
        this.specialId = specialId;
        setActivity(activity);
        coverView = itemView.findViewById(R.id.cover_image_view);
        detailView = itemView.findViewById(R.id.text_detail);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(ItemSpecialTopHolder.this.coverUrl)) {
                    ContainerActivity.go(v.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(ItemSpecialTopHolder.this.coverUrl));
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        detailView.setText(detail);
        if (!TextUtils.isEmpty(coverUrl)) {
            int width = itemView.getResources().getDisplayMetrics().widthPixels;
            Picasso.with(coverView.getContext()).load(TransferMgr.signUrl(coverUrl)).resize(width, width / 2)
                    .centerCrop().into(coverView);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
