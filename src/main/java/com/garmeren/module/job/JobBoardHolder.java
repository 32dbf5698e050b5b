package com.garmeren.module.job;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A job on a job board: title, pay, where it stands, distance and age; a tap opens the job.
 */
public class JobBoardHolder extends BaseViewHolder<Chat> {
    private final TextView titleView;
    private final TextView priceView;
    private final TextView stateView;
    private final TextView locationView;
    private final TextView timeView;
    private Chat job;

    public JobBoardHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        stateView = (TextView) itemView.findViewById(R.id.tv_tag_from);
        locationView = (TextView) itemView.findViewById(R.id.location_position);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null && mActivity != null) {
                    ItemActivity.goActivity(mActivity, channel != null ? channel.ID : job.getFollowingId(), job.ID);
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        job = data;
        titleView.setText(TextUtils.isEmpty(job.Title) ? job.Message : job.Title);
        int cash = job.CashPoints == null ? 0 : job.CashPoints;
        priceView.setText(itemView.getContext().getString(R.string.usd) + " " + (cash / 100f));
        stateView.setText(ItemJobViewHolder.stateText(job.SubType == null ? 0 : job.SubType));
        if (Util.validateLocation(job.Lat, job.Log) && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(Util.convertDistance(itemView.getContext(),
                    Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, job.Lat, job.Log)));
        } else {
            locationView.setVisibility(View.GONE);
        }
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), job.getTime()));
    }

    @Override
    public void setTileWidth(int width) {
    }
}
