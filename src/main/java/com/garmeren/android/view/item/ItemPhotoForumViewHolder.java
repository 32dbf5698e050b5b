package com.garmeren.android.view.item;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Entry;

/**
 * A reply on a forum topic with its photo; replies by the topic's own starter are marked so.
 */
public class ItemPhotoForumViewHolder extends ItemPhotoCommentViewHolder {
    private final Entry topic;
    private final TextView tagView;

    /**
     * topic may be null, and then no reply is marked.
     */
    public ItemPhotoForumViewHolder(View itemView, Entry topic) {
        super(itemView);
        this.topic = topic;
        tagView = itemView.findViewById(R.id.tag_text_view);
    }

    @Override
    public void bindData(Entry data) {
        super.bindData(data);
        // Layouts without a tag view skip the mark.
        if (tagView == null || comment == null) {
            return;
        }
        // Accounts are compared by absolute value, so either sign of the starter's id matches.
        boolean starter = topic != null && topic.getAccountId() != null
                && Math.abs(topic.getAccountId()) == Math.abs(comment.AccountID);
        tagView.setVisibility(starter ? View.VISIBLE : View.GONE);
    }
}
