package com.garmeren.module.shop;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * A line of the cart (a type 66 post the shop item page adds): the item's picture, title, price
 * and how many; a tap opens the item itself (the post's ReferenceID).
 */
public class ChatShopUsHolder extends BaseViewHolder<Chat> {
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView priceView;
    private final TextView countView;
    /**
     * The bound post, read by the tap.
     */
    private Chat line;

    public ChatShopUsHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        countView = (TextView) itemView.findViewById(R.id.tv_count);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post with no ReferenceID, or 0, has no item to open, so the tap does nothing.
                if (line == null || line.ReferenceID == null || line.ReferenceID == 0) {
                    return;
                }
                // Fetches the item by ReferenceID and opens it only on success while the holder
                // still has its activity.
                EventProxy.getInstance().getEvent(line.ReferenceID, new EventCallback() {
                    @Override
                    public void callback(final Event item) {
                        if (ret == 1 && item != null && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityHelper.goEvent(mActivity, item);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        line = data;
        titleView.setText(TextUtils.isEmpty(line.Title) ? line.Message : line.Title);
        // A missing price shows 0. The integer is printed as stored after the usd label.
        int price = line.CashPoints == null ? 0 : line.CashPoints;
        priceView.setText(itemView.getContext().getString(R.string.usd) + " " + price);
        // A missing or non-positive count shows x1.
        countView.setText("x" + (line.TimeCount == null || line.TimeCount < 1 ? 1 : line.TimeCount));
        // Video files are not loaded as pictures; the image is hidden instead.
        if (!TextUtils.isEmpty(line.FileUrl) && !line.FileUrl.contains(".mp4")) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(line.FileUrl)).fit().centerCrop().into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
