package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * A person's profile in a list (channel style 46): face, name, what they say of themselves and
 * how many follow them; a tap opens the profile.
 */
public class EventProfileHolder extends EventTileHolder {
    private final TextView followerView;

    public EventProfileHolder(View itemView) {
        super(itemView);
        followerView = itemView.findViewById(R.id.follower_count_view);
    }

    @Override
    public void bindData(Event event) {
        super.bindData(event);
        String name = event.getAccountName();
        // Falls back to the channel title when the account name is null or only blanks.
        TileHelper.setText(nameView, name == null || name.trim().isEmpty() ? event.getTitle() : name);
        // A profile shows its owner's face. This runs after the base binding, which may already
        // have started loading the cover into the same view.
        TileHelper.loadFace(iconView, event.AccountID, event.FirstName, event.LastName);
        TileHelper.setText(followerView, String.valueOf(event.TotalFollower));
    }
}
