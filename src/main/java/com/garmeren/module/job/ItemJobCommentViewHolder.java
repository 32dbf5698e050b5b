package com.garmeren.module.job;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * One reason given on a job's page (a disapproval or redo note): who wrote it, when, and the text;
 * the job's owner is marked as such.
 */
public class ItemJobCommentViewHolder extends BaseViewHolder<Entry> {
    private final Entry job;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView messageView;

    /**
     * job may be null; then no one is marked as owner.
     */
    public ItemJobCommentViewHolder(View itemView, Entry job) {
        super(itemView);
        this.job = job;
        iconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
    }

    @Override
    public void bindData(Entry data) {
        // Anything other than a Comment is ignored, and the row keeps whatever it showed before.
        if (!(data instanceof Comment)) {
            return;
        }
        Comment comment = (Comment) data;
        String name = comment.getAccountName();
        // The ids are checked for null before unboxing and compared by absolute value, so a
        // negative stored id still matches its owner.
        if (job != null && job.getAccountId() != null && comment.AccountID != null
                && Math.abs(job.getAccountId()) == Math.abs(comment.AccountID)) {
            // The marker is added to the shown name only, never to the comment.
            name += " (owner)";
        }
        nameView.setText(name);
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), comment.getTime()));
        messageView.setText(comment.Message);
        FaceLoader.load(iconView.getContext(), Math.abs(comment.AccountID),
                Util.getShortName(comment.m_FirstName, comment.m_LastName), Util.getBackgroundColor(comment.AccountID),
                iconView.getLayoutParams().width, iconView);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
