/*
 * Binds a Chat into a tile with a theme image, the poster's face and name, the rich-text title and
 * a viewer count. Unlike the live-aware tiles it leaves PageUrl untouched and shows no badge. It
 * only toggles the action layout for file items. The theme image is either a signed Picasso load
 * or a FaceLoader face. setTileWidth should run before bindData because bindData reads the stored
 * width when sizing that image.
 */
package com.garmeren.android.view.timeline;

import android.annotation.SuppressLint;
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

public class ChatYkItem4Holder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    /**
     * Stays 0 until setTileWidth is called. A value of 0 makes bindData size the image from the
     * view's layout params.
     */
    private int tileWidth;

    public Chat chat;
    public View actionLayout;
    public ImageView themeView;
    public TextView descriptionView;
    public ImageView headIconView;
    public TextView nameView;

    public ImageView viewerIcon;
    public TextView viewerView;

    /**
     * Caches child views once per row. LinkMovementMethod on the description makes links in the
     * title clickable.
     */
    public ChatYkItem4Holder(View convertView) {
        super(convertView);

        actionLayout = convertView.findViewById(R.id.action_layout);

        headIconView = (ImageView)convertView.findViewById(R.id.head_icon_view);
        nameView = (TextView)convertView.findViewById(R.id.user_name_view);
        themeView = (ImageView)convertView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView)convertView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        viewerView = (TextView) convertView.findViewById(R.id.viewer_count_view);

        viewerIcon = (ImageView) convertView.findViewById(R.id.viewer_count_icon);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        final String nickName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);

        if(this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            // The file image is used only when FileUrl is non-empty and contains "sc" followed by
            // the chat ID (ID 42 → "sc42"). Otherwise a face is drawn from the absolute account ID
            // and its matching background colour.
            if(this.chat.FileUrl.contains("sc" + this.chat.ID)) {
                String fileUrl = TransferMgr.signUrl(this.chat.FileUrl);
                // A set tileWidth gives a square request, for example 720×720. An unset one uses
                // the theme view's layout width and height.
                int[] size = Util.resize((tileWidth > 0) ? tileWidth : themeView.getLayoutParams().width, (tileWidth > 0) ? tileWidth : themeView.getLayoutParams().height);
                Picasso.with(themeView.getContext())
                        .load(fileUrl)
                        .resize(size[0], size[1])
                        .centerCrop()
                        .into(themeView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), nickName, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
            }
        } else {
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), nickName, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        // The head icon is optional here, and both the avatar load and its click listener are
        // skipped when the view is absent.
        if(headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), nickName, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(this.chat.getAccountName());

        Util.setRichText(descriptionView, this.chat.Title);

        // A null or zero viewer count hides the text and its icon together, so a recycled row does
        // not keep a stale count.
        if(this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(this.chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        // In select mode a tap posts the currently bound chat as a SelectItemEvent and finishes
        // mActivity. Otherwise setOnMultiClick handles taps.
        if(isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatYkItem4Holder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        if(headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile opens only for someone else's account. Tapping a face whose
                    // absolute ID equals ACCOUNT_ID does nothing.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }

        // The action layout is hidden for file items and shown for all others.
        if(this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The height is width × 5/12 with integer division, for example 720 → 300.
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth * 5 / 12;
    }

    @Override
    public void onSingleClicked() {
        // A single click hands the bound chat to forChat, and a double click calls forChatList.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
