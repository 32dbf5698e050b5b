package com.garmeren.android.view.item;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;

/**
 * The top of a broadcast's page (a live or its replay, PageUrl .m3u8): the head of the item with
 * the broadcast's picture sized to the page and how many watch it; a tap on the picture opens
 * the player.
 */
public class ItemBroadcastHeadViewHolder extends ItemFullHeadViewHolder {
    private final TextView viewerView;
    private final int tileWidth;

    public ItemBroadcastHeadViewHolder(View itemView, int tileWidth) {
        super(itemView);
        this.tileWidth = tileWidth;
        viewerView = itemView.findViewById(R.id.viewer_view);
        if (tileWidth > 0) {
            // A 16:9 picture height; for example, 1080 wide gives 607.
            imageView.getLayoutParams().height = tileWidth * 9 / 16;
        }
    }

    @Override
    protected void openMedia() {
        if (item instanceof Chat) {
            Chat chat = (Chat) item;
            // Opens the player by the chat's ids rather than by a URL.
            HLSPlayerActivity.play(itemView.getContext(), chat.FollowingID, chat.ID, null, null, 0L);
        }
    }

    @Override
    protected String videoUrl() {
        // With no video URL, the base class hides the play button. bindData shows it again.
        return null;
    }

    @Override
    public void bindData(Entry data) {
        super.bindData(data);
        // Must come after super.bindData, which has just hidden it.
        playView.setVisibility(View.VISIBLE);
        if (viewerView != null && data instanceof Chat) {
            viewerView.setText(String.valueOf(((Chat) data).ViewerCount));
        }
    }
}
