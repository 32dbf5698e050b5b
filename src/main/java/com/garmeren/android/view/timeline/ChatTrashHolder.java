package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.model.Chat;

/**
 * A chat in the trash channel (99): what was removed, shown as a line of text with how long ago
 * it was posted; a tap still opens it.
 */
public class ChatTrashHolder extends ChatSimpleHolder {

    public ChatTrashHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // A removed chat with no title shows its author's name in the title line instead of a
        // blank.
        if (chat.getTitle() == null || chat.getTitle().isEmpty()) {
            titleView.setText(chat.getAccountName());
        }
    }
}
