package com.garmeren.module.market;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * Head of a place's page (a restaurant or shop): cover, name, description, address and phone, and
 * a small map with the place on it when it has a location, and a button to add a photo of it.
 */
public class ItemRestaurantViewHolder extends BaseViewHolder<Entry> {
    /**
     * The range the map looks at the place from; the market item uses 500.
     */
    private static final double RANGE = 300;
    private final Bundle savedInstanceState;
    private final ImageView coverView;
    private final TextView nameView;
    private final TextView descriptionView;
    private final TextView addressView;
    private final TextView phoneView;
    private final FrameLayout mapContainer;
    private MapController mapController;
    private HolderClick holderClick;

    /**
     * Taps on the head's "add a photo" button, with the row's position.
     */
    public interface HolderClick {
        void click(int position);
    }

    public ItemRestaurantViewHolder(View itemView, Bundle savedInstanceState, Activity activity) {
        super(itemView);
        this.savedInstanceState = savedInstanceState;
        // Set here because addMap below needs the activity.
        this.mActivity = activity;
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        addressView = (TextView) itemView.findViewById(R.id.location_view);
        phoneView = (TextView) itemView.findViewById(R.id.tv_content);
        mapContainer = (FrameLayout) itemView.findViewById(R.id.map_container);
        itemView.findViewById(R.id.picture_select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holderClick != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
                    // being updated; it is passed on as is.
                    holderClick.click(getAdapterPosition());
                }
            }
        });
    }

    public void setHolderClick(HolderClick holderClick) {
        this.holderClick = holderClick;
    }

    @Override
    public void bindData(Entry data) {
        if (!(data instanceof Event)) {
            return;
        }
        final Event place = (Event) data;
        nameView.setText(place.DeviceName);
        descriptionView.setText(place.Description);
        addressView.setText(place.Address);
        // An empty address or phone hides its line.
        addressView.setVisibility(TextUtils.isEmpty(place.Address) ? View.GONE : View.VISIBLE);
        phoneView.setText(place.Phone);
        phoneView.setVisibility(TextUtils.isEmpty(place.Phone) ? View.GONE : View.VISIBLE);
        // With no cover, or a video cover, the image view is left as it is.
        if (!TextUtils.isEmpty(place.CoverUrl) && !place.CoverUrl.contains(".mp4")) {
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(place.CoverUrl)).fit().centerCrop().into(coverView);
        }
        // Returns early, so nothing below runs for a place without a location.
        if (!Util.validateLocation(place.Lat, place.Log)) {
            mapContainer.setVisibility(View.GONE);
            return;
        }
        mapContainer.setVisibility(View.VISIBLE);
        // Created once per holder, with the first place bound that has a location.
        if (mapController == null) {
            mapController = ItemMarketViewHolder.addMap(mActivity, mapContainer, savedInstanceState, place, RANGE);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared after release, so a second call does nothing.
        if (mapController != null) {
            mapController.onDestroy();
            mapController = null;
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
