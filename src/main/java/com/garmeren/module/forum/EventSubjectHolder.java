package com.garmeren.module.forum;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * A subject (sub channel) in a channel list: cover, name, description and how many posts it holds;
 * a tap opens it. The list's style sets the tile's width when it is a fixed size (WRAP_CONTENT and
 * MATCH_PARENT leave it alone).
 */
public class EventSubjectHolder extends BaseViewHolder<Event> {
    private final int style;
    private final ImageView coverView;
    private final TextView nameView;
    private final TextView descriptionView;
    private final TextView countView;
    private Event subject;

    public EventSubjectHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        nameView = (TextView) itemView.findViewById(R.id.title_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first bind, or without an activity, a tap does nothing.
                if (subject != null && mActivity != null) {
                    ActivityHelper.goEvent(mActivity, subject);
                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        subject = data;
        // The subject's name is held in DeviceName.
        nameView.setText(subject.DeviceName);
        descriptionView.setText(subject.Description);
        descriptionView.setVisibility(TextUtils.isEmpty(subject.Description) ? View.GONE : View.VISIBLE);
        // A null TotalChat shows as 0.
        countView.setText(String.valueOf(subject.TotalChat == null ? 0 : subject.TotalChat));
        // This is the cover's width from its layout params, passed to FaceLoader as the face size.
        // MATCH_PARENT and WRAP_CONTENT are negative here, -1 and -2.
        int size = coverView.getLayoutParams().width;
        if (!TextUtils.isEmpty(subject.CoverUrl)) {
            // fit() waits until the cover is measured, and centerCrop fills it without stretching.
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(subject.CoverUrl)).fit().centerCrop().into(coverView);
        } else {
            // Without a cover, FaceLoader draws a face from the name, the subject ID and the
            // absolute account ID.
            FaceLoader.load(coverView.getContext(), Math.abs(subject.AccountID),
                    Util.getShortName(subject.DeviceName, null), Util.getBackgroundColor(subject.ID), size, coverView);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Only a positive style is a fixed size. WRAP_CONTENT (-2) and MATCH_PARENT (-1) are
        // negative and leave the width alone, as does a width of 0.
        if (style > 0 && width > 0) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = width;
            itemView.setLayoutParams(params);
        }
    }
}
