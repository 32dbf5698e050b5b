package com.garmeren.module.cobefriends;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ImageUtil;

import java.util.List;

/**
 * The head of a cobe rank list (list style 47, an event with its ranked items): the list's title
 * and its first three cobes; a tap opens the whole list.
 */
public class CobeRankListHeadHolder extends BaseRankHolder {
    private final TextView titleView;
    /**
     * Slots for the list's first three items.
     */
    private final ImageView[] topViews = new ImageView[3];
    private Event event;

    public CobeRankListHeadHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.rank_title);
        topViews[0] = (ImageView) itemView.findViewById(R.id.rank_top1);
        topViews[1] = (ImageView) itemView.findViewById(R.id.rank_top2);
        topViews[2] = (ImageView) itemView.findViewById(R.id.rank_top3);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only once bound and attached to an activity.
                if (event != null && mActivity != null) {
                    ActivityHelper.goEvent(mActivity, event);
                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        this.event = data;
        titleView.setText(data.getTitle());
        List<Entry> items = data.relationItems;
        for (int i = 0; i < topViews.length; i++) {
            // A null list or fewer than three items leaves the remaining slots empty.
            Entry item = items != null && i < items.size() ? items.get(i) : null;
            // Only a chat with a "gene" extra is drawn as a cobe. Any other item shows the
            // launcher icon.
            if (item instanceof Chat && ((Chat) item).hasExtraInfo("gene")) {
                Chat cobe = (Chat) item;
                topViews[i].setImageBitmap(ImageUtil.composeZodiac(mActivity, cobe.SubType, cobe.Radius == 0d,
                        cobe.getExtraInfo("gene"), cobe.getExtraInfo("xgene"), false));
                topViews[i].setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the other slots keep their places.
                topViews[i].setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
                if (item != null) {
                    topViews[i].setImageResource(R.mipmap.ic_launcher);
                }
            }
        }
    }
}
