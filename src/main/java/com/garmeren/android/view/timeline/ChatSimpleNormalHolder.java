package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * A chat as a line of text with its picture at the side (channel style 3).
 */
public class ChatSimpleNormalHolder extends ChatSimpleHolder {
    private final ImageView imageView;

    public ChatSimpleNormalHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_view);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // Rows are recycled, so visibility is set both ways on every bind.
        if (chat.FileUrl == null || chat.FileUrl.isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // The picture is requested as a square of the view's layout width.
            int size = imageView.getLayoutParams().width;
            TileHelper.loadCover(imageView, chat.FileUrl, size, size);
        }
    }
}
