package com.garmeren.android.view.item;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;

/**
 * The heading over a job's state and the reasons given for it: the job's title and its state.
 */
public class ItemStateViewStateHolder extends ItemStateViewHolder {
    private final TextView titleView;

    /**
     * The layout may lack a title view; the title is then skipped.
     */
    public ItemStateViewStateHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
    }

    @Override
    public void bindData(Entry data) {
        // The state and time are bound first. The title is set only for a Chat.
        super.bindData(data);
        if (data instanceof Chat && titleView != null) {
            titleView.setText(((Chat) data).Title);
        }
    }
}
