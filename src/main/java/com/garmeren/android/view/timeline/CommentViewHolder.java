package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A comment in an activity list: who wrote it (face and name), what and how long ago. A tap on
 * the face opens the writer's profile, a tap on the row the item commented on.
 */
public class CommentViewHolder extends BaseViewHolder<Comment> {
    protected Comment comment;
    protected final ImageView faceView;
    protected final TextView nameView;
    protected final TextView messageView;
    protected final TextView timeView;

    public CommentViewHolder(View itemView) {
        super(itemView);
        faceView = itemView.findViewById(R.id.icon_view);
        nameView = itemView.findViewById(R.id.name_view);
        messageView = itemView.findViewById(R.id.text_view);
        timeView = itemView.findViewById(R.id.time_view);
        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign of AccountID is dropped before the profile opens, so a comment whose
                // AccountID is negative still leads to its writer.
                ActivityHelper.goProfile(mActivity, Math.abs(comment.AccountID));
            }
        });
        // The row's tap goes through onOpen so subclasses can open something else (a node page, a
        // video), while the face still opens the profile.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpen();
            }
        });
    }

    protected void onOpen() {
        // Only a positive TargetID names an item; otherwise a tap on the row does nothing.
        if (comment.TargetID != null && comment.TargetID > 0) {
            ItemActivity.goActivity(mActivity, comment.FollowingID, comment.TargetID);
        }
    }

    @Override
    public void bindData(Comment comment) {
        this.comment = comment;
        // Both names empty give "". Only a first name "First" gives "First", because trim drops
        // the space. "First" and "Last" give "First Last".
        String name = TextUtils.isEmpty(comment.m_FirstName) && TextUtils.isEmpty(comment.m_LastName) ? ""
                : ((comment.m_FirstName == null ? "" : comment.m_FirstName) + " "
                + (comment.m_LastName == null ? "" : comment.m_LastName)).trim();
        TileHelper.setText(nameView, name);
        // An empty message falls back to the title.
        TileHelper.setText(messageView, !TextUtils.isEmpty(comment.Message) ? comment.Message : comment.Title);
        TileHelper.setText(timeView, DateUtil.getDateTimeAgo(timeView.getContext(), comment.CreateTime));
        // The face is loaded with AccountID as stored, sign included.
        TileHelper.loadFace(faceView, comment.AccountID, comment.m_FirstName, comment.m_LastName);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
