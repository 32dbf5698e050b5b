package com.garmeren.module.job;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * The job itself, first row of a job's page: who posted it and when, the title, the description,
 * the pay (CashPoints, in hundredths) and where the job stands (SubType).
 */
public class ItemJobViewHolder extends BaseViewHolder<Entry> {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView priceView;
    private final TextView stateView;
    private Chat job;

    public ItemJobViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        stateView = (TextView) itemView.findViewById(R.id.tv_tag_from);
        // Only the avatar opens a profile, by the poster's absolute account id.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null && mActivity != null) {
                    ActivityHelper.goProfile(mActivity, Math.abs(job.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        // Anything other than a Chat is ignored, and the row keeps whatever it showed before.
        if (!(data instanceof Chat)) {
            return;
        }
        job = (Chat) data;
        nameView.setText(job.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), job.getTime()));
        titleView.setText(job.Title);
        messageView.setText(job.Message);
        // An empty description hides its view.
        messageView.setVisibility(TextUtils.isEmpty(job.Message) ? View.GONE : View.VISIBLE);
        // A null pay shows as 0. The pay is in hundredths, so 2599 shows as "25.99" after the
        // currency string.
        int cash = job.CashPoints == null ? 0 : job.CashPoints;
        priceView.setText(itemView.getContext().getString(R.string.usd) + " " + (cash / 100f));
        // A null SubType counts as 0, so the job shows as Open.
        stateView.setText(stateText(job.SubType == null ? 0 : job.SubType));
        FaceLoader.load(iconView.getContext(), Math.abs(job.AccountID),
                Util.getShortName(job.m_FirstName, job.m_LastName), Util.getBackgroundColor(job.AccountID),
                iconView.getLayoutParams().width, iconView);
    }

    /**
     * 0 open for offers, 1 taken, 2 done by the worker, 3 finished, 4 to be redone.
     */
    static String stateText(int subType) {
        // Any value outside 1 to 4, negatives included, also reads "Open".
        switch (subType) {
            case 1:
                return "In progress";
            case 2:
                return "Waiting for approval";
            case 3:
                return "Finished";
            case 4:
                return "Redo";
            default:
                return "Open";
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
