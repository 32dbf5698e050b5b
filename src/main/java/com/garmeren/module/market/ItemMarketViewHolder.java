package com.garmeren.module.market;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Head of a market item's page: the goods' picture, title, price (CashPoints), description, the
 * seller and when it was posted, how many offers it has had (type 30 comments in the page's list)
 * and, when it was posted with a location, a small map of where it is.
 */
public class ItemMarketViewHolder extends BaseViewHolder<Entry> {
    /**
     * Passed to lookAt as the range the map looks from; the place page uses 300.
     */
    private static final double RANGE = 500;
    /**
     * The page's own list, read at each bind: the offer count is that of the list when the row is
     * bound.
     */
    private final List<Comment> comments;
    private final Bundle savedInstanceState;
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView priceView;
    private final TextView messageView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView countView;
    private final FrameLayout mapContainer;
    private MapController mapController;
    private Chat goods;

    public ItemMarketViewHolder(View itemView, List<Comment> comments, Bundle savedInstanceState) {
        super(itemView);
        this.comments = comments;
        this.savedInstanceState = savedInstanceState;
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        mapContainer = (FrameLayout) itemView.findViewById(R.id.map_container);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goods is null before the first bind, and mActivity is set from outside.
                if (goods != null && mActivity != null) {
                    // AccountID can be negative; the profile is opened by its absolute value.
                    ActivityHelper.goProfile(mActivity, Math.abs(goods.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        // Data of any other type leaves the row as it was last bound.
        if (!(data instanceof Chat)) {
            return;
        }
        goods = (Chat) data;
        titleView.setText(goods.Title);
        messageView.setText(goods.Message);
        // A null CashPoints shows as 0, e.g. "<usd> 0".
        int price = goods.CashPoints == null ? 0 : goods.CashPoints;
        priceView.setText(itemView.getContext().getString(R.string.usd) + " " + price);
        nameView.setText(goods.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), goods.getTime()));
        int offers = 0;
        if (comments != null) {
            for (Comment comment : comments) {
                // The null check comes first: comparing a null Integer with 30 would unbox it and
                // throw.
                if (comment.CommentType != null && comment.CommentType == 30) {
                    offers++;
                }
            }
        }
        countView.setText(String.valueOf(offers));
        // An empty url is treated like no picture.
        final String picture = !TextUtils.isEmpty(goods.FileUrl) ? goods.FileUrl : null;
        if (picture != null) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(picture)).fit().centerCrop().into(imageView);
            // The listener is set again at each bind, so a tap opens the picture of the entry
            // bound last.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContainerActivity.go(v.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(picture));
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }
        showMap();
    }

    private void showMap() {
        // The map needs both a valid location and an activity; with either missing, the container
        // is hidden.
        if (!Util.validateLocation(goods.Lat, goods.Log) || mActivity == null) {
            mapContainer.setVisibility(View.GONE);
            return;
        }
        mapContainer.setVisibility(View.VISIBLE);
        // Created once per holder: the map keeps the entry and saved state it was first made with.
        if (mapController == null) {
            mapController = addMap(mActivity, mapContainer, savedInstanceState, goods, RANGE);
        }
    }

    /**
     * Fills the container with a small untouchable map that shows the entry's place, seen from
     * range, once it is ready; null (and the container hidden) when no map loads.
     */
    static MapController addMap(Activity activity, FrameLayout mapContainer, Bundle savedInstanceState,
                                 final Entry entry, final double range) {
        // Null when no map can be made; the container is hidden and callers get null.
        final MapController controller = MapProxy.generateController(activity);
        if (controller == null) {
            mapContainer.setVisibility(View.GONE);
            return null;
        }
        controller.setMapEventCallback(new MapEventCallback() {
            @Override
            public void onLocationChanged(double lat, double lng, double radius, float zoom) {
            }

            @Override
            public void onLocationChanged(List<MapPoint> points) {
            }

            @Override
            public void callback(MapPoint point) {
            }

            @Override
            public void callback(List<MapPoint> points) {
            }

            // The point and view are set only here, once the map is ready; the map view itself is
            // added at once below.
            @Override
            public void onInitComplete() {
                MapPoint point = new MapPoint();
                point.id = entry.getId();
                point.type = entry.getItemType();
                point.title = entry.getTitle();
                point.lat = entry.getLat();
                point.lng = entry.getLng();
                controller.setUntouchable(true);
                controller.setPoint(point);
                controller.lookAt(entry.getLat(), entry.getLng(), range);
            }
        });
        mapContainer.addView(controller.getMapView(mapContainer.getContext(), savedInstanceState),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return controller;
    }

    @Override
    public void onDestroy() {
        // Cleared after release, so a second call does nothing and a later bind makes a new map.
        if (mapController != null) {
            mapController.onDestroy();
            mapController = null;
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
