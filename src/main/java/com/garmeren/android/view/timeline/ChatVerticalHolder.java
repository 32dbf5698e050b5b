/*
 * Binds a Chat to a tall tile. The tile shows a theme image, the author's face and name, a live or
 * replay label, a rich-text title and counters for comments, viewers, shares and votes, plus a
 * distance. Type 81 rows, and any row in a channel whose sourceType transfer info is "81", get a
 * bitmap from ImageUtil.composeZodiac instead of a photo, and have an ID appended to the title.
 * setTileWidth stores the width that bindData uses to size images, and sets the tile height to
 * four thirds of it. Taps either post a SelectItemEvent and close the activity in selection mode,
 * or go through the base class's multi-click handling.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatVerticalHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";
    /**
     * Last bound row, read later by the click handlers and by onSingleClicked.
     */
    public Chat chat;

    public ImageView headIconView;
    public TextView nameView;
    public View maskView;
    public TextView actionView;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView commentView;
    public TextView locationView;
    public TextView viewerView;
    public TextView shareView;
    public TextView favView;
    public ImageView commentIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;

    public ChatVerticalHolder(View view) {
        super(view);

        headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
        nameView = (TextView) view.findViewById(R.id.user_name_view);
        maskView = view.findViewById(R.id.mask_view);
        actionView = (TextView) view.findViewById(R.id.action_view);
        themeView = (ImageView) view.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) view.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) view.findViewById(R.id.chat_count_view);
        locationView = (TextView) view.findViewById(R.id.location_view);
        viewerView = (TextView) view.findViewById(R.id.viewer_count_view);
        shareView = (TextView) view.findViewById(R.id.share_count_view);
        favView = (TextView) view.findViewById(R.id.fav_count_view);
        commentIcon = (ImageView) view.findViewById(R.id.chat_count_icon);
        viewerIcon = (ImageView) view.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) view.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) view.findViewById(R.id.fav_count_icon);
    }

    @Override
    public void bindData(Chat _chat) {
        chat = _chat;

        // a stale live stream is shown as its recorded event
        if(chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            // This rewrite changes the bound model itself, so it outlasts the bind. For example, a
            // URL ending "-.m3u8" that was modified over five minutes ago becomes "-event.m3u8",
            // and the label below then reads replay.
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }

        final String shortName = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // The channel's transfer info is read without a null check here, so bindData needs channel
        // to be set.
        if (chat.Type != 81 && !"81".equals(channel.getTransferInfo("sourceType"))) {
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                String url = TransferMgr.signUrl(chat.FileUrl);
                // Images are requested at the tile width and four thirds of it, the height
                // setTileWidth gives the tile. With tileWidth still at 0, the size starts from
                // zero, so setTileWidth must run first.
                int[] wh = Util.resize(tileWidth, tileWidth * 4 / 3);
                Picasso.with(themeView.getContext()).load(url).resize(wh[0], wh[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                // The face is keyed by the absolute account ID, so a negative ID shares the colour
                // of its positive counterpart.
                FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(chat.AccountID)), tileWidth, themeView);
            }
        } else {
            // The bitmap is built from SubType, whether Radius is zero, and the gene and xgene
            // extras.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, chat.SubType, chat.Radius == 0, chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"), true);
            themeView.setImageBitmap(bitmap);
        }

        // findViewById returns null when the layout has no such view, so headIconView and
        // actionView are checked before use.
        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(chat.getAccountName());

        if(!TextUtils.isEmpty(chat.PageUrl)) {
            if(actionView != null) {
                // Labels follow the URL: rtmp gives living; "-vod.m3u8" or "-event.m3u8" gives
                // replay; any other ".m3u8" gives living; everything else, such as "x.mp4", gives
                // replay.
                if(chat.PageUrl.startsWith("rtmp")) {
                    actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                } else if(chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) {
                    actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                } else {
                    if(chat.PageUrl.endsWith(".m3u8")) {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    } else {
                        actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    }
                }
                actionView.setVisibility(View.VISIBLE);
            }
        } else {
            if(actionView != null) {
                actionView.setVisibility(View.GONE);
            }
        }

        Util.setRichText(descriptionView, chat.Title);
        // This repeats the type 81 test above. Type 81 rows append their own ID, while rows
        // matched only by the channel's sourceType append ReferenceID.
        if (chat.Type == 81 || "81".equals(channel.getTransferInfo("sourceType"))) {
            if (chat.Type == 81) {
                descriptionView.append(" " + chat.ID);
            } else {
                descriptionView.append(" " + chat.ReferenceID);
            }
        }

        // Each counter may be null. Null or zero hides both the number and its icon, and the else
        // branches hide them again on recycled holders.
        if (chat.CommentCount != null && chat.CommentCount > 0) {
            commentView.setText("" + chat.CommentCount);
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        // The location text is always visible. A valid point shows its distance from the
        // configured position, and an invalid one shows the unknown text.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            locationView.setText(Util.convertDistance(mActivity, distance));
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setText(R.string.unknow_planet);
            locationView.setVisibility(View.VISIBLE);
        }
        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText("" + chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (chat.ShareCount != null && chat.ShareCount > 0) {
            shareView.setText("" + chat.ShareCount);
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (chat.VoteNumber != null && chat.VoteNumber > 0) {
            favView.setText("" + chat.VoteNumber);
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }


        // In selection mode a tap hands the chat back through the event bus and closes the
        // activity, instead of opening it.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            // Outside selection mode the base class's multi-click handling is attached;
            // onSingleClicked and onDoubleClicked below supply its actions.
            setOnMultiClick(itemView);
        }

        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the face of the user's own account does nothing.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }
    }

    /**
     * Stays 0 until setTileWidth runs.
     */
    private int tileWidth;

    @Override
    public void setTileWidth(int width) {
        this.tileWidth = width;
        // The tile is four thirds as tall as it is wide, in integer math; a width of 300 gives a
        // height of 400.
        itemView.getLayoutParams().height = tileWidth * 4 / 3;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

}
