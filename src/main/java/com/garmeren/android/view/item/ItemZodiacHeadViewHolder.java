package com.garmeren.android.view.item;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;

/**
 * The top of a zodiac's page (chat type 81): the head of the item with the zodiac's points; its
 * owner can hand it on (the transfer screen opens on a tap of the transfer button).
 */
public class ItemZodiacHeadViewHolder extends ItemFullHeadViewHolder {
    private final TextView pointsView;
    private final View transferView;

    public ItemZodiacHeadViewHolder(View itemView) {
        super(itemView);
        pointsView = itemView.findViewById(R.id.points_view);
        transferView = itemView.findViewById(R.id.action_transfer_btn);
        // Nothing happens before an item is bound or without an activity.
        transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null && item != null) {
                    ContainerActivity.goTransferZodiac(mActivity, item.getTitle(), item.getId());
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        super.bindData(data);
        if (data instanceof Chat) {
            Chat chat = (Chat) data;
            // The zodiac's Points are shown as they are.
            pointsView.setText(String.valueOf(chat.Points));
            // Only the owner sees the button: the absolute account id must equal the signed-in
            // account. It stays hidden when no one is signed in.
            boolean mine = AppConfiguration.get().ACCOUNT_ID != null
                    && Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID;
            transferView.setVisibility(mine ? View.VISIBLE : View.GONE);
        }
    }
}
