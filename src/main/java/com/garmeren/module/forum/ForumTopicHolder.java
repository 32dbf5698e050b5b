package com.garmeren.module.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * A topic in a forum list: who started it and when, its title, the start of its message, its
 * picture when it has one and how many replies it has; a tap opens the topic.
 */
public class ForumTopicHolder extends BaseViewHolder<Chat> {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView titleView;
    private final TextView messageView;
    private final ImageView imageView;
    private final TextView countView;
    private Chat topic;

    /**
     * Views are looked up once here and reused on every bind of this recycled row.
     */
    public ForumTopicHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        countView = (TextView) itemView.findViewById(R.id.count_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the first bind, or with no activity set, does nothing.
                if (topic != null && mActivity != null) {
                    // The list's channel is used when one is set; otherwise the topic's own
                    // following id is used.
                    ItemActivity.goActivity(mActivity, channel != null ? channel.ID : topic.getFollowingId(), topic.ID);
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        topic = data;
        nameView.setText(topic.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), topic.getTime()));
        titleView.setText(topic.Title);
        messageView.setText(topic.Message);
        // An empty message hides its view, so the title row closes up.
        messageView.setVisibility(TextUtils.isEmpty(topic.Message) ? View.GONE : View.VISIBLE);
        // A null reply count shows as "0".
        countView.setText(String.valueOf(topic.CommentCount == null ? 0 : topic.CommentCount));
        // Both branches set the picture's visibility, so a recycled row never keeps the previous
        // topic's picture.
        if (!TextUtils.isEmpty(topic.FileUrl)) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(topic.FileUrl)).fit().centerCrop().into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The face is keyed by the absolute account id, while the colour uses the id as stored.
        FaceLoader.load(iconView.getContext(), Math.abs(topic.AccountID),
                Util.getShortName(topic.m_FirstName, topic.m_LastName), Util.getBackgroundColor(topic.AccountID),
                iconView.getLayoutParams().width, iconView);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
