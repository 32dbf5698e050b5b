package com.garmeren.module.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The topic at the top of a forum page: who started it and when, title, message, link, and every
 * picture the starter attached (the topic's own file and the starter's type 48 comments, which the
 * page keeps in the raw comment list it hands over). A picture opens large on a tap.
 */
public class ItemForumViewHolder extends BaseViewHolder<Entry> {
    private final List<Comment> rawComments;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView linkView;
    private final LinearLayout photoContainer;
    private Chat topic;

    public ItemForumViewHolder(View itemView, List<Comment> rawComments) {
        super(itemView);
        this.rawComments = rawComments;
        iconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        linkView = (TextView) itemView.findViewById(R.id.tv_content);
        photoContainer = (LinearLayout) itemView.findViewById(R.id.photo_container);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topic != null && mActivity != null) {
                    ActivityHelper.goProfile(mActivity, Math.abs(topic.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        if (!(data instanceof Chat)) {
            return;
        }
        topic = (Chat) data;
        nameView.setText(topic.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), topic.getTime()));
        titleView.setText(topic.Title);
        messageView.setText(topic.Message);
        linkView.setText(topic.PageUrl);
        linkView.setVisibility(TextUtils.isEmpty(topic.PageUrl) ? View.GONE : View.VISIBLE);
        FaceLoader.load(iconView.getContext(), Math.abs(topic.AccountID),
                Util.getShortName(topic.m_FirstName, topic.m_LastName), Util.getBackgroundColor(topic.AccountID),
                iconView.getLayoutParams().width, iconView);
        photoContainer.removeAllViews();
        addPhoto(topic.FileUrl);
        if (rawComments != null) {
            for (Comment comment : rawComments) {
                if (comment.CommentType != null && comment.CommentType == 48) {
                    addPhoto(comment.PageUrl);
                }
            }
        }
    }

    private void addPhoto(final String url) {
        if (TextUtils.isEmpty(url) || url.contains(".mp4")) {
            return;
        }
        ImageView photo = new ImageView(itemView.getContext());
        int size = itemView.getResources().getDisplayMetrics().widthPixels / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = (int) (4 * itemView.getResources().getDisplayMetrics().density);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoContainer.addView(photo, params);
        Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(url)).resize(size, size).centerCrop().into(photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(v.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(url));
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }
}
