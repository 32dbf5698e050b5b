package com.garmeren.module.cobefriends;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * A row of a cobe rank list (list style 47): the rank (the profile's place among the list's
 * profiles), face, name and star points; a tap opens the profile.
 */
public class CobeRankListHolder extends BaseRankHolder {
    /**
     * The adapter's whole list. It is read only to work out this row's rank.
     */
    private final List<Entry> list;
    private final TextView rankView;
    private final ImageView faceView;
    private final TextView nameView;
    private final TextView pointView;
    private Event profile;

    public CobeRankListHolder(View itemView, List<Entry> list) {
        super(itemView);
        this.list = list;
        rankView = (TextView) itemView.findViewById(R.id.rank_number);
        faceView = (ImageView) itemView.findViewById(R.id.rank_face);
        nameView = (TextView) itemView.findViewById(R.id.rank_name);
        pointView = (TextView) itemView.findViewById(R.id.rank_points);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null && mActivity != null) {
                    ActivityHelper.goProfile(mActivity, profile.getAccountId());
                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        this.profile = data;
        // The rank counts the events without relation items up to and including this row. Heads,
        // which have items, are not counted. For example, in [head, A, B], B is rank 2. The row is
        // matched by identity, so a row not in the list gets the total count.
        int rank = 0;
        for (Entry entry : list) {
            if (entry instanceof Event && (((Event) entry).relationItems == null || ((Event) entry).relationItems.isEmpty())) {
                rank++;
            }
            if (entry == data) {
                break;
            }
        }
        rankView.setText(String.valueOf(rank));
        nameView.setText(data.getAccountName());
        pointView.setText(String.valueOf(data.Points));
        // The face is 40 dp and keyed by the unsigned account id.
        FaceLoader.load(mActivity, Math.abs(data.getAccountId()), Util.getShortName(data.FirstName, data.LastName),
                Util.getBackgroundColor(data.getAccountId()), Util.dip2px(mActivity, 40), faceView);
    }
}
