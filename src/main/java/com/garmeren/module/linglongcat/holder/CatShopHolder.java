/*
 * Binds a Chat entry to a shop tile. It loads the entry's image from FileUrl with Picasso, shows
 * the title and point count, and may replace the price icon with an asset bitmap named by the
 * Event's "priceIcon" transfer info. Tapping the tile opens a ContentListActivity for the Event's
 * device and the current home, passing the chat's ID. The single-click and double-click callbacks
 * go to forChat and forChatList.
 */
package com.garmeren.module.linglongcat.holder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class CatShopHolder extends BaseViewHolder<Chat> {
    private RoundedImageView themView;
    private RoundedImageView fishCoin;
    private FontTextView titleView;
    private FontTextView pointView;
    /**
     * Event given by whoever creates the holder; it supplies the price icon setting and the device
     * name used when the tile is tapped.
     */
    private Event mEvent;
    /**
     * Last bound chat, kept so the tap listener and onSingleClicked can refer to it.
     */
    private Chat chat;
    private View mContentView;

    public CatShopHolder(View itemView, Event mEvent) {
        super(itemView);
        this.mContentView = itemView;
        this.mEvent = mEvent;

        themView = itemView.findViewById(R.id.theme_view);
        fishCoin = itemView.findViewById(R.id.fish_view);
        titleView = itemView.findViewById(R.id.title);
        pointView = itemView.findViewById(R.id.point_view);
    }

    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void bindData(final Chat chat) {
        if (chat != null) {
            this.chat = chat;
            // Without a FileUrl nothing clears the theme view, so it keeps whatever image it
            // already shows.
            if (chat.FileUrl != null) {
                Picasso.with(mActivity).load(chat.FileUrl).into(themView);
            }
            titleView.setText(chat.Title);
            // Appending an empty string turns Points into its text form before it is shown.
            pointView.setText(chat.Points+ "");
            if ( mEvent != null && mEvent.hasTransferInfo("priceIcon")){
                String pricenIcon =  mEvent.getTransferInfo("priceIcon");
                // A null or empty setting falls back to "icon_points", so the asset loaded becomes
                // "icon_points.png".
                if(TextUtils.isEmpty(pricenIcon)){
                    pricenIcon = "icon_points";
                }
                Bitmap bitmap = ImageUtil.loadAssetsImage( mActivity, pricenIcon +".png");
                // If the asset cannot be loaded, the fish coin view keeps its current image.
                if( bitmap != null){
                    fishCoin.setImageBitmap(bitmap);
                }
            }




        }
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentListActivity.goActivity( mActivity, mEvent.DeviceName, AppConfiguration.get().homeId,
                        null, ":", false, true, chat.ID);
                // MainActivity stays open; any other host activity is finished after the list is
                // launched.
                if(!(mActivity instanceof MainActivity)){
                    mActivity.finish();
                }
            }
        });
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);

    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
