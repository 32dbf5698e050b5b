package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A comment under an item: who wrote it (face and name; a tap on them opens the profile), how
 * long ago, and what. The photo, video and voice comments add their media to it.
 */
public class ItemTextCommentViewHolder extends BaseViewHolder<Entry> {
    /**
     * Holds the last Comment bound. Data of another kind leaves it and the views unchanged.
     */
    protected Comment comment;
    protected final ImageView iconView;
    protected final TextView nameView;
    protected final TextView timeView;
    protected final TextView messageView;

    public ItemTextCommentViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.user_icon_view);
        nameView = itemView.findViewById(R.id.user_name_view);
        timeView = itemView.findViewById(R.id.time_view);
        messageView = itemView.findViewById(R.id.message_view);
        View.OnClickListener profile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap does nothing before a comment is bound or without an activity set on the
                // holder.
                if (comment != null && mActivity != null) {
                    // Profiles open by the absolute account id.
                    ActivityHelper.goProfile(mActivity, Math.abs(comment.AccountID));
                }
            }
        };
        iconView.setOnClickListener(profile);
        nameView.setOnClickListener(profile);
    }

    @Override
    public void bindData(Entry data) {
        if (!(data instanceof Comment)) {
            return;
        }
        comment = (Comment) data;
        // Faces are keyed and coloured by the absolute id, so both signs of one account look
        // alike.
        long account = Math.abs(comment.AccountID);
        String shortName = Util.getShortName(comment.m_FirstName, comment.m_LastName);
        // Missing parts become empty and trim drops the spare space. A first name alone shows no
        // trailing space, and no names give an empty line.
        nameView.setText(((comment.m_FirstName == null ? "" : comment.m_FirstName) + " "
                + (comment.m_LastName == null ? "" : comment.m_LastName)).trim());
        // The face is drawn at the icon's layout width.
        FaceLoader.load(iconView.getContext(), account, shortName, Util.getBackgroundColor(account),
                iconView.getLayoutParams().width, iconView);
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), comment.getTime()));
        // The title stands in for an empty message. The line is hidden when both are empty.
        String text = !TextUtils.isEmpty(comment.Message) ? comment.Message : comment.Title;
        messageView.setText(text);
        messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
