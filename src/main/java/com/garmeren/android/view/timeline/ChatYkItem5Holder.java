/*
 * Binds a Chat to a timeline tile with a theme image, the poster's face and name, the title as
 * rich text with clickable links, and an optional viewer count. setTileWidth sizes the theme image
 * and records the width that bindData uses for the downloaded picture; before that call, bindData
 * falls back to the image's layout size. bindData stores the chat in a field that the click
 * callbacks read later, and sets each visibility it touches in both branches so a recycled holder
 * keeps nothing from an earlier chat.
 */
package com.garmeren.android.view.timeline;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem5Holder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";
    public ImageView themeView;
    public TextView descriptionView;
    public TextView nameView;
    public View actionLayout;
    public ImageView headIconView;
    public TextView viewerView;
    public ImageView viewerIcon;

    public Chat chat;
    /**
     * Width passed to setTileWidth; it stays 0 until that call, which makes bindData use the theme
     * image's layout size instead.
     */
    private int tileWidth;

    public ChatYkItem5Holder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        headIconView = itemView.findViewById(R.id.head_icon_view);
        nameView = itemView.findViewById(R.id.user_name_view);
        themeView = itemView.findViewById(R.id.theme_image_view);
        descriptionView = itemView.findViewById(R.id.description_view);
        // Lets links in the rich-text title set by bindData respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        viewerView = itemView.findViewById(R.id.viewer_count_view);
        viewerIcon = itemView.findViewById(R.id.viewer_count_icon);
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        // Both sides come from half the tile width with integer division, and the width is three
        // quarters of the height: tileWidth 400 or 401 gives height 200 and width 150.
        themeView.getLayoutParams().width = tileWidth / 2 * 3 / 4;
        themeView.getLayoutParams().height = tileWidth / 2;
    }

    public void bindData(Chat chat) {
        this.chat = chat;
        String shortName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // A stored picture is used only when FileUrl is non-empty and contains "sc" followed by
        // this chat's ID (ID 42 needs "sc42"); otherwise a generated face from the short name
        // fills the tile. The absolute account ID is used, so a negative ID gets the same face and
        // color as its positive value.
        if (this.chat.FileUrl == null || this.chat.FileUrl.length() <= 0 || !this.chat.FileUrl.contains("sc" + this.chat.ID)) {
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
        } else {
            String url = this.chat.FileUrl;
            url = TransferMgr.signUrl(url);
            // With a tile width set, both requested dimensions are tileWidth; otherwise the
            // image's layout width and height are passed.
            int[] resizes = Util.resize(tileWidth > 0 ? tileWidth : themeView.getLayoutParams().width, tileWidth > 0 ? tileWidth : themeView.getLayoutParams().height);
            Picasso.with(themeView.getContext()).load(url).resize(resizes[0], resizes[1]).centerCrop().into(themeView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        }
        // The head icon is optional in the layout, so its face and its click handler are both
        // skipped when it is absent.
        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), shortName, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(this.chat.getAccountName());
        Util.setRichText(descriptionView, this.chat.Title);
        // ViewerCount may be null; a null, zero or negative count hides both the number and its
        // icon.
        if (this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText("" + this.chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        // In select mode a tap posts the chat as a SelectItemEvent and closes the activity,
        // handing the choice to whatever listens on the bus; otherwise taps go through the base
        // class's multi-click handling.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping your own face does nothing; any other account opens its profile.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }
        // Items with "file" extra info hide the action row. Other items show it again, so a
        // recycled holder does not keep it hidden for later chats.
        if (this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the chat from the most recent bindData call.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
