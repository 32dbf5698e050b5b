/*
 * Renders an event as an admin tile with a cover or fallback image, the title, the ID in
 * parentheses and the description. For the signed-in owner it also shows transfer info and an edit
 * button. setTileWidth sets the image height to three fifths of the width and places the edit
 * button near the image's lower edge, and bindData reuses the stored width for the cover request.
 * The edit and open click handlers both act on the event kept from bindData.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class EventAdminHolder extends BaseViewHolder<Event> {
    private ImageView iconView;
    private TextView nameView, idView, transferView;
    private TextView descriptionView;
    /**
     * Tile width from setTileWidth; bindData sizes the cover request from it.
     */
    private int width;
    private View editView;
    private int style = 0;
    private Event event;

    public EventAdminHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = itemView.findViewById(R.id.icon_view);
        nameView = itemView.findViewById(R.id.title_view);
        idView = itemView.findViewById(R.id.id_view);
        transferView = itemView.findViewById(R.id.transfer_view);
        descriptionView = itemView.findViewById(R.id.description_view);
        editView = itemView.findViewById(R.id.edit_button);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the event field at click time, so it edits whichever event was bound last.
                EditEventActivity.goEdit(editView.getContext(), event.ID);
            }
        });
    }

    public void bindData(Event event) {
        this.event = event;
        nameView.setText(event.DeviceName);
        if (!TextUtils.isEmpty(event.Description)) {
            descriptionView.setText(event.Description);
        } else {
            descriptionView.setText("");
        }
        // Transfer info appears only when the event belongs to the signed-in account, compared by
        // absolute account ID; otherwise the text is cleared so a recycled tile shows none.
        if (!TextUtils.isEmpty(event.TransferInfo) && Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            transferView.setText(event.TransferInfo);
        } else {
            transferView.setText("");
        }
        idView.setText("(" + event.ID + ")");
        editView.setVisibility(Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID ? View.VISIBLE : View.GONE);
        String cover = event.CoverUrl;
        if (!TextUtils.isEmpty(cover)) {
            String url = TransferMgr.signUrl(cover);
            // Requested at width by three fifths of width, the same box setTileWidth gives the
            // icon: width 500 asks for 500 by 300.
            Picasso.with(iconView.getContext()).load(url).resize(width, width * 3 / 5).into(iconView);
        } else {
            if (event.isUserProfile()) {
                // The face label is the first character of DeviceName plus FirstName, or "A" when
                // both strings are empty.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), TextUtils.isEmpty(event.DeviceName + event.FirstName) ? "A" : (event.DeviceName + event.FirstName).substring(0, 1), Util.getBackgroundColor(Math.abs(event.AccountID)), width * 3 / 5, iconView);
            } else {
                // Cancelling first keeps a still-pending cover load from an earlier binding from
                // replacing the cleared image and random color.
                Picasso.with(iconView.getContext()).cancelRequest(iconView);
                iconView.setImageDrawable(null);
                iconView.setBackgroundColor(Util.getRandomColor());
            }
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity, event);
            }
        };
        itemView.setOnClickListener(listener);
        iconView.setOnClickListener(listener);
        nameView.setOnClickListener(listener);
    }

    public void setTileWidth(int width) {
        this.width = width;
        // The edit button's top margin is the icon height minus 40dp, so its top sits 40dp above
        // the icon's bottom; width 500 gives a 300px icon.
        iconView.getLayoutParams().height = width * 3 / 5;

        ((RelativeLayout.LayoutParams) editView.getLayoutParams()).topMargin = (iconView.getLayoutParams().height - Util.dip2px(itemView.getContext(), 40));
    }
}
