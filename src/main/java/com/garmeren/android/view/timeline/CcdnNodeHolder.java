package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.model.Comment;

/**
 * A phone shared as a CCDN node (comment type 90, item type 1): who shares it, when, and the
 * node's address; a tap opens the node's page.
 */
public class CcdnNodeHolder extends CommentViewHolder {
    private final TextView addressView;

    public CcdnNodeHolder(View itemView) {
        super(itemView);
        addressView = itemView.findViewById(R.id.address_view);
    }

    @Override
    public void bindData(Comment comment) {
        super.bindData(comment);
        // The address shown is the node's page URL.
        TileHelper.setText(addressView, comment.PageUrl);
    }

    @Override
    protected void onOpen() {
        // Without a page URL a tap does nothing; otherwise the comment's message goes along with
        // the URL.
        if (!TextUtils.isEmpty(comment.PageUrl)) {
            BrowserActivity.goActivity(mActivity, comment.Message, comment.PageUrl);
        }
    }
}
