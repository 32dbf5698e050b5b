package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A row of up to four channels of the left menu (lmenustyle 2): each its picture and name; a tap
 * on one opens it.
 */
public class EventGroupHolder extends BaseViewHolder<Entry> {
    private static final int COLUMNS = 4;
    private final LinearLayout container;
    private int width;

    public EventGroupHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
        shouldFullSpan = true;
    }

    @Override
    public void bindData(Entry data) {
        // The holder is reused, so old cells go first. Data that is not an EventGroup, or has no
        // events, leaves the row empty.
        container.removeAllViews();
        if (!(data instanceof MainListAdapter.EventGroup) || ((MainListAdapter.EventGroup) data).events == null) {
            return;
        }
        // Each cell gets a quarter of the tile width, or of the screen width before setTileWidth
        // has run. At 1080 px this gives 270 px cells and 180 px icons.
        int cell = (width > 0 ? width : container.getResources().getDisplayMetrics().widthPixels) / COLUMNS;
        int icon = cell * 2 / 3;
        // Every event gets a cell; COLUMNS only sets each cell's width.
        for (final Event event : ((MainListAdapter.EventGroup) data).events) {
            LinearLayout cellView = new LinearLayout(container.getContext());
            cellView.setOrientation(LinearLayout.VERTICAL);
            cellView.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView iconView = new ImageView(container.getContext());
            cellView.addView(iconView, new LinearLayout.LayoutParams(icon, icon));
            TextView nameView = new TextView(container.getContext());
            // Names are held to one line so all cells in the row stay the same height.
            nameView.setSingleLine(true);
            nameView.setGravity(Gravity.CENTER);
            nameView.setTextColor(container.getResources().getColor(R.color.fore));
            nameView.setText(event.getTitle());
            cellView.addView(nameView);
            if (!TextUtils.isEmpty(event.CoverUrl)) {
                TileHelper.loadCover(iconView, event.CoverUrl, icon, icon);
            } else {
                TileHelper.loadFace(iconView, event.AccountID, event.DeviceName, null);
            }
            // Each listener keeps its own final event, so a tap opens that cell's channel.
            cellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.goEvent(mActivity, event);
                }
            });
            container.addView(cellView, new LinearLayout.LayoutParams(cell, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
