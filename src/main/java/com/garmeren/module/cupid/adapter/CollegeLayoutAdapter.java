/*
 * Binds a list of Event records to cards in a RecyclerViewPager, where the card's position, not
 * its data, decides what it shows. Position 0 shows a static map image of the item's coordinates
 * with a pin button. Positions 1 to 4 show a colored text card whose title and content come from
 * fields of the item at that same index. Tapping any card scrolls the pager to the next card,
 * wrapping to the first after the last. Callers fill the list with setData and may switch the view
 * type with setType, and the context passed in must be an Activity because the map sizing casts
 * it.
 */
package com.garmeren.module.cupid.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.cupid.view.RecyclerViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CollegeLayoutAdapter extends RecyclerView.Adapter<CollegeLayoutAdapter.SimpleViewHolder> {

    private Context mContext;
    /**
     * Public so other code can read it; setData clears and refills this same list rather than
     * replacing it, so references to it stay valid.
     */
    public List<Event> mItems;
    private RecyclerViewPager itemListView;
    private Bundle savedInstanceState;
    /**
     * Only read by getItemViewType and changed through setType.
     */
    private boolean isLandscape = false;
    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    public CollegeLayoutAdapter(Context context, Bundle savedInstanceState, RecyclerViewPager itemListView) {
        this.savedInstanceState = savedInstanceState;
        this.itemListView = itemListView;
        this.mContext = context;
        mItems = new ArrayList<>();
    }

    public void setType(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    /**
     * Replaces the contents without calling notifyDataSetChanged, so the caller must refresh the
     * adapter afterwards for the pager to show the new items. A null list makes addAll throw after
     * the old items are already cleared.
     */
    public void setData(List<Event> datas) {
        mItems.clear();
        mItems.addAll(datas);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_college_layout, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder itemViewHolder, @SuppressLint("RecyclerView") final int position) {
        // The listener captures the bound position. With 5 items, tapping index 2 smooth-scrolls
        // to 3, while tapping index 4 jumps to 0 without animation.
        itemViewHolder.rlCoverItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position + 1 == mItems.size()) {
                    itemListView.scrollToPosition(0);
                } else if (position + 1 < mItems.size()) {
                    itemListView.smoothScrollToPosition(position + 1);
                }
            }
        });
        // Recycled holders are reset both ways here: the map card hides the message view, and the
        // text cards hide the map and pin, otherwise a reused view would show both.
        if (position == 0) {
            itemViewHolder.mapContainer.setVisibility(View.VISIBLE);
            itemViewHolder.llMessageView.setVisibility(View.GONE);
            itemViewHolder.mapPinBtn.setVisibility(View.VISIBLE);
            // The map URL asks for the screen size converted from dp to pixels, while Picasso
            // below resizes the image to the raw screen size; both casts require mContext to be an
            // Activity.
            String mapUrl = MapProxy.parseMapUrl(mItems.get(position).Lat, mItems.get(position).Log, "", Util.dip2px(itemViewHolder.mapContainer.getContext(), SystemUtil.getScreenWidth(((android.app.Activity)mContext))), Util.dip2px(itemViewHolder.mapContainer.getContext(), SystemUtil.getScreenHeight(((Activity) mContext))));
            Picasso.with(mContext).load(mapUrl).resize(SystemUtil.getScreenWidth(((Activity) mContext)), SystemUtil.getScreenHeight(((Activity) mContext))).into(itemViewHolder.mapContainer);
            itemViewHolder.mapPinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A location of exactly 0,0 is treated as no location, so the pin does nothing
                    // then.
                    if (mItems.get(position).getLat() != 0 || mItems.get(position).getLng() != 0) {
                        MapShowActivity.goActivity(mContext, mItems.get(position).getLat(), mItems.get(position).getLng());
                    }
                }
            });
        } else {
            itemViewHolder.mapPinBtn.setVisibility(View.GONE);
            itemViewHolder.mapContainer.setVisibility(View.GONE);
            itemViewHolder.llMessageView.setVisibility(View.VISIBLE);
            // A recycled view may come from the website card, which hides the text for the link.
            itemViewHolder.tvContent.setVisibility(View.VISIBLE);
            itemViewHolder.tvLinkWeb.setVisibility(View.GONE);
            if (position == 1) {
                itemViewHolder.rlCoverItem.setBackgroundColor(Color.parseColor("#4b9cdf"));
                itemViewHolder.tvTitle.setText(mContext.getString(R.string.school_info));
                // Each text card reads from the item at its own index, so card 1 uses
                // mItems.get(1). An SAT of 0 is shown as N/A.
                itemViewHolder.tvContent.setText("College Owner:" + DataUtils.getCollegeOwnerData(mItems.get(position).InviteFlag) + "\nSAT :" + (mItems.get(position).TotalLike == 0 ? "N/A" : mItems.get(position).TotalLike));
            } else if (position == 2) {
                itemViewHolder.rlCoverItem.setBackgroundColor(Color.parseColor("#52c7a2"));
                itemViewHolder.tvTitle.setText(mContext.getString(R.string.admission));
                // Only positive amounts get a dollar sign; zero or a negative value gives "College
                // Tuition: N/A".
                itemViewHolder.tvContent.setText("College Tuition: "+ (mItems.get(position).CashPoints > 0 ? "$" + mItems.get(position).CashPoints : "N/A"));
            } else if (position == 3) {
                itemViewHolder.rlCoverItem.setBackgroundColor(Color.parseColor("#ea8f45"));
                itemViewHolder.tvTitle.setText(mContext.getString(R.string.future_job));
                // Same rule as tuition: Points of 250 shows "$250", and 0 shows N/A.
                itemViewHolder.tvContent.setText("Employment Salary: "+(mItems.get(position).Points > 0 ? "$" + mItems.get(position).Points : "N/A"));
            } else if (position == 4) {
                itemViewHolder.rlCoverItem.setBackgroundColor(Color.parseColor("#cc5a5e"));
                itemViewHolder.tvTitle.setText(mContext.getString(R.string.website_info));
                // An empty or null Info shows N/A, and the click handler below then opens nothing,
                // so the N/A text is never sent to the browser.
                itemViewHolder.tvLinkWeb.setText(TextUtils.isEmpty(mItems.get(position).Info) ? "N/A" : mItems.get(position).Info);
                itemViewHolder.tvLinkWeb.setVisibility(View.VISIBLE);
                // The website card shows the link in place of the text.
                itemViewHolder.tvContent.setVisibility(View.GONE);
                itemViewHolder.tvLinkWeb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(mItems.get(position).Info) ) {
                            BrowserActivity.goActivity(mContext, mItems.get(position).getTitle(), mItems.get(position).Info);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the flag, so all items share one type at a time;
        // onCreateViewHolder inflates the same layout for both.
        if (isLandscape) {
            return ITEM_TYPE_LANDSCAPE;
        }
        return ITEM_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the card's views once per inflated layout so each bind can reuse them.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        ImageView mapContainer;
        ImageView mapPinBtn;
        RelativeLayout rlCoverItem;
        LinearLayout llMessageView;
        TextView tvTitle;
        TextView tvContent;
        TextView tvLinkWeb;

        SimpleViewHolder(View itemView) {
            super(itemView);
            mapContainer = (ImageView) itemView.findViewById(R.id.map_container);
            mapPinBtn = (ImageView) itemView.findViewById(R.id.map_pin_btn);
            llMessageView = (LinearLayout) itemView.findViewById(R.id.ll_message_view);
            rlCoverItem = (RelativeLayout) itemView.findViewById(R.id.rl_cover_item);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            tvLinkWeb = (TextView) itemView.findViewById(R.id.tv_link_web);
            // Underlines the link text through its Paint; this is done once here because the flag
            // stays on the view across rebinds.
            tvLinkWeb.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Copies the event's id, coordinates, title, content and item type into a new MapPoint with a
     * radius of 0.
     */
    private MapPoint getMapPoint(Event event) {
        MapPoint mapPoint = new MapPoint();
        mapPoint.id = event.ID;
        mapPoint.lat = event.getLat();
        mapPoint.lng = event.getLng();
        mapPoint.radius = 0.0;
        mapPoint.title = event.getTitle();
        mapPoint.descripteion = event.getContent();
        mapPoint.type = event.getItemType();
        return mapPoint;
    }
}
