package com.garmeren.android.view.timeline;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Row for a room or conversation Like, with an icon, title, last message, time, alert mark and
 * unread tag.
 */
public class RoomViewHolder extends BaseViewHolder<Like> {
    public View checkbox;
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;

    private Like like;
    private View unreadTag;

    public RoomViewHolder(View itemView) {
        super(itemView);
        unreadTag = itemView.findViewById(R.id.unread_tag_view);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        alertView = (ImageView) itemView.findViewById(R.id.alert_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long id;
                if (AppConfiguration.get().ACCOUNT_ID == like.AccountID) {
                    id = like.ID;
                } else {
                    id = like.FromID;
                }
                // A bound channel takes precedence over the Like's own FollowingID when opening
                // the room.
                Long followingId = channel == null ? like.FollowingID : channel.ID;
                RoomActivity.goActivity(mActivity, followingId, like.ID);
                // Hides the unread tag at once on open, without waiting for the list to rebind.
                unreadTag.setVisibility(View.GONE);
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only types 66 and 67 lead to a profile; a negative AccountID means the profile
                // is taken from the absolute OriginalID instead.
                if (like.Type == 66 || like.Type == 67) {
                    ActivityHelper.goProfile(mActivity, like.AccountID < 0 ? Math.abs(like.OriginalID) : like.AccountID);
                }
            }
        });
    }

    @Override
    public void bindData(Like data) {
        this.like = data;
        // An AudioUrl, when present, is used as the icon image and skips every face lookup below.
        if (TextUtils.isEmpty(like.AudioUrl)) {
            if (like.Type == 64 || like.Type == 65) {
                // Types 64 and 65 try a cached face first and fetch members only when none was
                // shown.
                boolean isFaceShowed = FaceLoader.loadUpFace(itemView.getContext(), like.ID, iconView);
                if (!isFaceShowed) {
                    LikeProxy.getInstance().getMembers(like.FollowingID, like.ID, false, new CommentListCallback() {
                        @Override
                        public void callback(List<Comment> results) {
                            // The member callback may arrive off the UI thread, so all view
                            // changes are posted back to it.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With several members, a combined face is built from at most
                                    // JoinLayout.max() of them; with 5 results and a max of 4,
                                    // only the first 4 are used. A single member, a failed call or
                                    // an empty list fall back to a face drawn from the title's
                                    // first letter, or "G".
                                    if (ret == 1 && results != null && results.size() > 0) {
                                        if (results.size() > 1) {
                                            Long[] facUsers = new Long[Math.min(results.size(), JoinLayout.max())];
                                            String[] initials = new String[Math.min(results.size(), JoinLayout.max())];
                                            for (int i = 0; i < Math.min(results.size(), JoinLayout.max()); i++) {
                                                facUsers[i] = results.get(i).AccountID;
                                                initials[i] = results.get(i).getAccountName();
                                                if (!TextUtils.isEmpty(initials[i])) {
                                                    // Only the first character of each name is kept as
                                                    // the initial; an empty name becomes "U".
                                                    initials[i] = initials[i].substring(0, 1);
                                                } else {
                                                    initials[i] = "U";
                                                }
                                            }
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(), like.ID, facUsers, initials, iconView.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                @Override
                                                public void handleBitmap(Bitmap bitmap) {
                                                    iconView.setImageBitmap(bitmap);
                                                }
                                            });
                                        } else {
                                            Bitmap bitmap = Util.drawDefaultFace(!TextUtils.isEmpty(like.getTitle()) ? like.getTitle().substring(0, 1) : "G", Util.getFontColor(Math.abs(like.ID)));
                                            iconView.setImageBitmap(bitmap);
                                        }
                                    } else {
                                        Bitmap bitmap = Util.drawDefaultFace(!TextUtils.isEmpty(like.getTitle()) ? like.getTitle().substring(0, 1) : "G", Util.getFontColor(Math.abs(like.ID)));
                                        iconView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                FaceLoader.load(ApplicationContext.getApplication(), like.AccountID < 0 ? Math.abs(like.OriginalID) : like.AccountID, !TextUtils.isEmpty(like.Title) ? like.Title.substring(0, 1) : "T",
                        Util.getBackgroundColor(like.AccountID < 0 ? Math.abs(like.OriginalID) : like.AccountID), iconView.getLayoutParams().width, iconView);
            }
        } else {
            Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(like.AudioUrl)).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
        }
        nameView.setText(like.Type == 66 || like.Type == 67 ? like.getAccountName() : like.Title);
        if (like.Type == 65 || like.Type == 64 || like.Type == 68 || like.Type == 69) {
            // Greys the name when AccountID equals -OriginalID, and uses the normal colour
            // otherwise.
            nameView.setTextColor(like.AccountID != -like.OriginalID ? mActivity.getResources().getColor(R.color.fore) : mActivity.getResources().getColor(R.color.foreLight));
        }
        messageView.setText(like.Content);
        timeView.setText(DateUtil.getDateTimeAgo12(timeView.getContext(), like.ModifyTime));
        // Even types show the alert mark and odd types hide it.
        if (like.Type % 2 == 0) {
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertView.setVisibility(View.GONE);
        }

        // The unread tag appears only inside MainListAdapter and only when VoteNumber is positive.
        if (adapter instanceof MainListAdapter && like.VoteNumber > 0) {
            unreadTag.setVisibility(View.VISIBLE);
        } else {
            unreadTag.setVisibility(View.GONE);
        }
    }

    public void hideMore() {
        timeView.setVisibility(View.GONE);
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
