package com.garmeren.module.cupid.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * One card of the cupid stack: a profile (its face, name and age, tap for the cupid profile) or a
 * chat (its picture and title, tap to open it). The like and pass marks fade in while the card is
 * dragged.
 */
public class BaseInfoViewHolder extends BaseViewHolder<Entry> {
    public ImageView ivLikeLeft;
    public ImageView ivDislikeRight;
    private final ImageView photoView;
    private final TextView nameView;
    private final TextView infoView;
    private int tileWidth;

    public BaseInfoViewHolder(View itemView) {
        super(itemView);
        ivLikeLeft = (ImageView) itemView.findViewById(R.id.iv_like_left);
        ivDislikeRight = (ImageView) itemView.findViewById(R.id.iv_dislike_right);
        photoView = (ImageView) itemView.findViewById(R.id.cupid_photo);
        nameView = (TextView) itemView.findViewById(R.id.cupid_name);
        infoView = (TextView) itemView.findViewById(R.id.cupid_info);
    }

    @Override
    public void bindData(final Entry data) {
        // A recycled holder may still show the like or pass mark from an earlier drag, so each
        // bind starts with both marks hidden.
        ivLikeLeft.setAlpha(0f);
        ivDislikeRight.setAlpha(0f);
        String photo;
        if (data instanceof Event) {
            final Event profile = (Event) data;
            nameView.setText(profile.getAccountName());
            // The rank comes first and the info follows after two spaces. Rank 3 with Info "NYU"
            // gives "3  NYU". A rank of 0 or less shows Info alone.
            infoView.setText(profile.Rank > 0 ? profile.Rank + (TextUtils.isEmpty(profile.Info) ? "" : "  " + profile.Info)
                    : profile.Info);
            // The host photo is used when there is one. Otherwise the face icon URL is taken from
            // the account id.
            photo = !TextUtils.isEmpty(profile.HostPhotoUrl) ? profile.HostPhotoUrl : FaceLoader.getHeadIconUrl(profile.getAccountId());
            // The listener is set again on every bind so that a tap on a recycled holder opens the
            // entry bound now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContainerActivity.go(mActivity, ContainerActivity.FRAGMENT_OTHERS_CUPID_PROFILE, profile.getId(), profile.getAccountName());
                }
            });
        } else {
            // Every entry that is not an Event must be a Chat, or this cast throws.
            final Chat chat = (Chat) data;
            nameView.setText(chat.Title);
            infoView.setText(chat.Message);
            // A null URL here means the launcher icon is shown below.
            photo = TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forChat(chat);
                }
            });
        }
        if (!TextUtils.isEmpty(photo)) {
            Picasso.with(photoView.getContext()).load(photo).into(photoView);
        } else {
            photoView.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.tileWidth = width;
    }
}
