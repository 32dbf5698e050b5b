package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A chat as a square picture tile (channel styles 1 and 6): its cover filling the tile, its title
 * under it and its author's face; a tap opens it.
 */
public class ChatSquareHolder extends BaseViewHolder<Chat> {
    private Chat chat;
    private final ImageView imageView;
    private final TextView titleView;
    private final ImageView faceView;
    private int width;

    public ChatSquareHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_view);
        titleView = itemView.findViewById(R.id.title_view);
        faceView = itemView.findViewById(R.id.icon_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as in ChatSimpleHolder: select mode hands the chat back and closes the
                // screen; otherwise the chat opens.
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                } else {
                    forChat(chat);
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        TileHelper.setText(titleView, chat.getTitle());
        // The cover is requested as a square of the tile width, which is 0 until setTileWidth has
        // run.
        TileHelper.loadCover(imageView, chat.FileUrl, width, width);
        // The author's face comes from the account ID and the first and last names.
        TileHelper.loadFace(faceView, chat.AccountID, chat.m_FirstName, chat.m_LastName);
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        // Sizes the cover square to the tile width through its layout params, so a 360 px tile
        // gets a 360 × 360 cover.
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = width;
    }
}
