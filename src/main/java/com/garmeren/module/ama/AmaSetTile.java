/*
 * Shows the profile owner's price-setting button: bindData writes either a free label or the
 * current prices in hundredths, and a tap posts GoSetPointEvent(0) on the shared EventBus for
 * whatever screen handles price editing.
 */
package com.garmeren.module.ama;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaSetTile extends BaseViewHolder<Event> {

    private TextView setBtn;

    private Event profile;

    public AmaSetTile(View itemView) {
        super(itemView);

        setBtn = (TextView)itemView.findViewById(R.id.set_point_btn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new GoSetPointEvent(0));
            }
        });
    }

    @Override
    public void bindData(Event data) {
        profile = data;
        // Both prices must be exactly zero for the free label. For example, m_PointsAMA 150 with
        // m_CashPointsAMA 0 gives "1.5" plus the cny string. A negative field adds no part in the
        // branch below, so point may be empty there.
        if (profile.m_PointsAMA == 0 && profile.m_CashPointsAMA == 0) {
            setBtn.setText(itemView.getContext().getString(R.string.answer_question_for_free));
        } else {
            String point = "";
            String cny = "";
            String charge = itemView.getContext().getString(R.string.answer_question_charge_money);
            if (profile.m_PointsAMA > 0) {
                Float fen = new Float(profile.m_PointsAMA);
                cny = (fen / 100) + itemView.getContext().getString(R.string.cny);
            }

            String usd = "";
            if (profile.m_CashPointsAMA > 0) {
                Float fen = new Float(profile.m_CashPointsAMA);
                usd = (fen / 100) + itemView.getContext().getString(R.string.usd);
            }

            if (!TextUtils.isEmpty(cny)) {
                point += cny;
            }
            if (!TextUtils.isEmpty(usd)) {
                if (!TextUtils.isEmpty(point)) {
                    point += itemView.getContext().getResources().getString(R.string.or);
                }

                point += usd;
            }

            // Util.getColorSpan combines the price text with the charge string in icon_red to
            // produce the button text.
            SpannableString builder = Util.getColorSpan(itemView.getContext().getResources(), point, charge, R.color.icon_red);

            setBtn.setText(builder);

        }

    }

    /**
     * The width is not used; the adapter makes this tile span the full grid width.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
