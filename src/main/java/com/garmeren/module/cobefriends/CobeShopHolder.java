package com.garmeren.module.cobefriends;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * An item of the cobe shop (list style 48): its picture, name and price in points; a tap opens the
 * item's shop page (Container 38).
 */
public class CobeShopHolder extends BaseViewHolder<Chat> {
    private final ImageView themeView;
    private final TextView titleView;
    private final TextView pointView;
    private Chat chat;

    public CobeShopHolder(View itemView) {
        super(itemView);
        themeView = (ImageView) itemView.findViewById(R.id.cobe_shop_image);
        titleView = (TextView) itemView.findViewById(R.id.cobe_shop_title);
        pointView = (TextView) itemView.findViewById(R.id.cobe_shop_points);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set once and reads the field, so a tap opens the item bound
                // last; before the first bind or without a host activity a tap does nothing.
                if (chat != null && mActivity != null) {
                    Intent intent = new Intent(mActivity, ContainerActivity.class);
                    intent.putExtra("flag", ContainerActivity.FRAGMENT_COBE_SHOP);
                    intent.putExtra("itemId", chat.getId());
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        // Kept for the tap listener, which is made in the constructor before any item is bound.
        this.chat = data;
        titleView.setText(data.Title);
        pointView.setText(String.valueOf(data.Points));
        if (!TextUtils.isEmpty(data.FileUrl)) {
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(data.FileUrl)).into(themeView);
        } else {
            // With no file url the launcher icon is set, so a reused view does not keep the last
            // item's picture.
            themeView.setImageResource(R.mipmap.ic_launcher);
        }
    }

    /**
     * Width is not used; the item keeps its layout size.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
