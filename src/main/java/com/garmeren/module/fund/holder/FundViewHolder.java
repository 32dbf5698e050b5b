package com.garmeren.module.fund.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
 * A campaign (a fund event, or a shop item made the same way): cover, title, story, the amount
 * raised against the goal and how many updates it has. The goal is the event's Points in whole
 * dollars (cashpoints for a shop item), the amount raised its CashPoints in cents. Lists open the
 * campaign on a tap; the campaign's own page uses the same tile as its header and keeps it current
 * with updateAmount and updateItemCount.
 */
public class FundViewHolder extends BaseViewHolder<Event> {
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final ProgressBar progressBar;
    private final TextView amountView;
    private final TextView countView;
    /**
     * False when the tile heads the campaign's own page.
     */
    public boolean opensOnTap = true;
    /**
     * raisedCents and itemCount start from the bound event and then change only through the update
     * methods.
     */
    private Event fund;
    private int raisedCents;
    private int itemCount;

    public FundViewHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        amountView = (TextView) itemView.findViewById(R.id.tv_price);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is checked at click time, so setting opensOnTap after construction still
                // takes effect.
                if (fund != null && mActivity != null && opensOnTap) {
                    ActivityHelper.goEvent(mActivity, fund);
                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        fund = data;
        // Rebinding reloads both counters from the event, which replaces anything added through
        // updateAmount or updateItemCount.
        raisedCents = fund.CashPoints == null ? 0 : fund.CashPoints;
        itemCount = fund.TotalChat == null ? 0 : fund.TotalChat;
        titleView.setText(fund.DeviceName);
        descriptionView.setText(fund.Description);
        descriptionView.setVisibility(TextUtils.isEmpty(fund.Description) ? View.GONE : View.VISIBLE);
        // With no cover, or a video cover, the tile falls back to a letter face made from the
        // title and coloured by the event ID.
        if (!TextUtils.isEmpty(fund.CoverUrl) && !fund.CoverUrl.contains(".mp4")) {
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(fund.CoverUrl)).fit().centerCrop().into(coverView);
        } else {
            FaceLoader.load(coverView.getContext(), Math.abs(fund.AccountID),
                    Util.getShortName(fund.DeviceName, null), Util.getBackgroundColor(fund.ID),
                    coverView.getLayoutParams().height, coverView);
        }
        showAmount();
        showCount();
    }

    /**
     * Adds a new donation (in cents) to the amount raised.
     */
    public void updateAmount(int cents) {
        raisedCents += cents;
        showAmount();
    }

    /**
     * Adds newly posted updates to the count.
     */
    public void updateItemCount(int added) {
        itemCount += added;
        showCount();
    }

    private void showAmount() {
        int goal = fund.Points == null ? 0 : fund.Points;
        progressBar.setMax(100);
        // The goal is in dollars and the amount raised is in cents, so cents divided by goal gives
        // a percentage: 2500 cents against a goal of 50 is 50. A goal of 0 or null shows no
        // progress.
        progressBar.setProgress(goal > 0 ? Math.min(100, raisedCents / goal) : 0);
        // The amount is shown in dollars and the goal as whole dollars, for example "25.0 / 50".
        // With no goal, only the amount is shown.
        amountView.setText(itemView.getContext().getString(R.string.usd) + " " + (raisedCents / 100f)
                + (goal > 0 ? " / " + goal : ""));
    }

    private void showCount() {
        countView.setText(String.valueOf(itemCount));
    }

    @Override
    public void setTileWidth(int width) {
    }
}
