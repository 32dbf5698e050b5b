package com.garmeren.module.fund.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * One row under a campaign: an update the owner posted (a type 33 post with its picture; a tap
 * opens it) or a comment on the campaign, where a donation (comment type 33) shows its amount,
 * carried in cents in PhotoID.
 */
public class FundItemChatViewHolder extends BaseViewHolder<Entry> {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView messageView;
    private final ImageView imageView;
    private final TextView amountView;
    private Chat chat;

    public FundItemChatViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.user_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        amountView = (TextView) itemView.findViewById(R.id.tv_price);
        // Only rows bound to a Chat respond to a tap; bindData clears chat for every other row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    forChat(chat);
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        // Everything that depends on the row's kind is reset first, so a recycled row keeps no
        // previous amount, picture or chat.
        chat = null;
        amountView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        nameView.setText(data.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), data.getTime()));
        // A null account id becomes 0 before Math.abs, which would otherwise unbox null.
        Long accountId = data.getAccountId() == null ? 0L : data.getAccountId();
        if (data instanceof Chat) {
            chat = (Chat) data;
            // An update without a message falls back to its title.
            messageView.setText(TextUtils.isEmpty(chat.Message) ? chat.Title : chat.Message);
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                imageView.setVisibility(View.VISIBLE);
                Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).fit().centerCrop().into(imageView);
            }
            FaceLoader.load(iconView.getContext(), Math.abs(accountId),
                    Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(accountId),
                    iconView.getLayoutParams().width, iconView);
        } else if (data instanceof Comment) {
            Comment comment = (Comment) data;
            messageView.setText(comment.Message);
            // Only a type 33 comment with a PhotoID shows an amount. PhotoID 1250 shows as "12.5"
            // after the currency string.
            if (comment.CommentType != null && comment.CommentType == 33 && comment.PhotoID != null) {
                amountView.setVisibility(View.VISIBLE);
                amountView.setText(itemView.getContext().getString(R.string.usd) + " " + (comment.PhotoID / 100f));
            }
            FaceLoader.load(iconView.getContext(), Math.abs(accountId),
                    Util.getShortName(comment.m_FirstName, comment.m_LastName), Util.getBackgroundColor(accountId),
                    iconView.getLayoutParams().width, iconView);
        } else {
            // Any other entry shows only its content, with no face and no amount.
            messageView.setText(data.getContent());
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
