package com.garmeren.module.ama;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Head of an AMA page: whose questions these are (face, name, description) and how many
 * questions they have answered (m_TotalAMA). A tap on the face opens the profile.
 */
public class AmaProfileTile extends BaseViewHolder<Event> {
    private final ImageView headView;
    private final TextView nameView;
    private final TextView descriptionView;
    private final TextView countView;
    private Event profile;

    public AmaProfileTile(View itemView) {
        super(itemView);
        headView = (ImageView) itemView.findViewById(R.id.user_head_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null) {
                    // The profile is opened by the account id without its sign.
                    ActivityHelper.goProfile(v.getContext(), Math.abs(profile.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        // Kept for the face click, which may come after a later bind.
        profile = data;
        nameView.setText(profile.getAccountName());
        descriptionView.setText(profile.Description);
        // A null count shows as 0.
        countView.setText(String.valueOf(profile.m_TotalAMA == null ? 0 : profile.m_TotalAMA));
        // The face is keyed by the unsigned account id and sized to the head view's layout width.
        FaceLoader.load(headView.getContext(), Math.abs(profile.AccountID),
                Util.getShortName(profile.FirstName, profile.LastName), Util.getBackgroundColor(Math.abs(profile.AccountID)),
                headView.getLayoutParams().width, headView);
    }

    /**
     * Left empty: the head keeps the width its layout gives it.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
