package com.garmeren.module.team;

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
 * A member of a team, as the team channel lists them: the member's face and name; a tap opens the
 * member's profile.
 */
public class EventMemberHolder extends BaseViewHolder<Event> {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView messageView;
    private final TextView timeView;
    private final View unreadTag;
    private final View alertView;
    private Event member;

    public EventMemberHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        unreadTag = itemView.findViewById(R.id.unread_tag_view);
        alertView = itemView.findViewById(R.id.alert_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the first bind does nothing, and so does a tap while no activity is
                // set.
                if (member != null && mActivity != null) {
                    // AccountID may be negative, so the profile is opened by its absolute value:
                    // -42 and 42 open the same profile.
                    ActivityHelper.goProfile(mActivity, Math.abs(member.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Event data) {
        member = data;
        // This row never shows unread state, an alert or a time. They are hidden and cleared on
        // every bind so that a reused view shows none of them.
        unreadTag.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
        timeView.setText("");
        nameView.setText(member.getAccountName());
        messageView.setText(member.Description);
        FaceLoader.load(iconView.getContext(), Math.abs(member.AccountID),
                Util.getShortName(member.FirstName, member.LastName), Util.getBackgroundColor(member.AccountID),
                iconView.getLayoutParams().width, iconView);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
