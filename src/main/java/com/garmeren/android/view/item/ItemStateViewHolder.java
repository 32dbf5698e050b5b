package com.garmeren.android.view.item;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A line telling where a job stands (its SubType: 0 open, 1 in progress, 2 done and waiting for
 * the poster, 3 finished, 4 disapproved) and since when.
 */
public class ItemStateViewHolder extends BaseViewHolder<Entry> {
    protected final TextView stateView;
    protected final TextView timeView;

    public ItemStateViewHolder(View itemView) {
        super(itemView);
        stateView = itemView.findViewById(R.id.text_view);
        timeView = itemView.findViewById(R.id.time_view);
    }

    /**
     * Any subtype outside 1 to 4, 0 included, reads as open.
     */
    protected static int stateText(int subType) {
        switch (subType) {
            case 1:
                return R.string.progress_job;
            case 2:
                return R.string.confirmation;
            case 3:
                return R.string.finished_job;
            case 4:
                return R.string.disapprove_state;
            default:
                return R.string.offer;
        }
    }

    @Override
    public void bindData(Entry data) {
        // Data of another kind leaves the views as they were.
        if (!(data instanceof Chat)) {
            return;
        }
        Chat job = (Chat) data;
        // A null SubType counts as 0, open.
        stateView.setText(stateText(job.SubType == null ? 0 : job.SubType));
        // Some layouts have no time view.
        if (timeView != null) {
            // Uses the last change, or the creation time when ModifyTime is null or 0.
            timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(),
                    job.ModifyTime != null && job.ModifyTime > 0 ? job.ModifyTime : job.CreateTime));
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
