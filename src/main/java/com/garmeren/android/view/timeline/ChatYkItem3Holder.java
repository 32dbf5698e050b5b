/*
 * Binds a Chat into a compact tile showing a theme image, the account name, a live or replay
 * badge, the rich-text title and a viewer count. bindData first may rewrite a stale "-.m3u8"
 * PageUrl on the Chat object itself. It then picks a signed Picasso image or a FaceLoader face and
 * sets each view's visibility explicitly, so recycled rows carry nothing over. setTileWidth stores
 * the width that bindData uses for image sizing and should run before binding.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem3Holder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    /**
     * 0 until setTileWidth is called. bindData then falls back to the theme view's layout params
     * for the image request size.
     */
    private int tileWidth;

    public Chat chat;
    public View actionLayout;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView nameView;

    public ImageView viewerIcon;
    public TextView viewerView;

    public TextView actionTextView;
    public ImageView actionImageView;

    /**
     * Caches the child views once. The description gets LinkMovementMethod so that links in the
     * title are tappable.
     */
    public ChatYkItem3Holder(View convertView) {
        super(convertView);

        actionLayout = convertView.findViewById(R.id.action_layout);

        nameView = (TextView)convertView.findViewById(R.id.user_name_view);
        actionTextView = (TextView)convertView.findViewById(R.id.action_text_view);
        actionImageView = (ImageView)convertView.findViewById(R.id.action_image_view);
        themeView = (ImageView)convertView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView)convertView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        viewerView = (TextView) convertView.findViewById(R.id.viewer_count_view);

        viewerIcon = (ImageView) convertView.findViewById(R.id.viewer_count_icon);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // Needs a non-null PageUrl. If the URL ends in "-.m3u8" and is more than
        // Constant.FIVE_MINUTES past ModifyTime, the model is changed to "-event.m3u8", which the
        // badge below shows as replay.
        if(this.chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES) {
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        final String nickName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);

        if(this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            // Only a non-empty FileUrl containing "sc" plus the chat ID (for example "sc42" for ID
            // 42) is loaded as an image. Everything else gets a generated face keyed on the
            // absolute account ID.
            if(this.chat.FileUrl.contains("sc" + this.chat.ID)) {
                String fileUrl = TransferMgr.signUrl(this.chat.FileUrl);
                // With tileWidth set, both dimensions requested from Util.resize equal tileWidth,
                // so the request is square. Otherwise the view's layout width and height are used.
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

        nameView.setText(this.chat.getAccountName());
        if(!TextUtils.isEmpty(this.chat.PageUrl)) {
            if(actionTextView != null) {
                // URLs ending "-vod.m3u8" or "-event.m3u8" show replay and any other non-empty URL
                // shows live. The listener is cleared in each branch because the view is reused
                // across binds.
                if(this.chat.PageUrl.endsWith("-vod.m3u8") || this.chat.PageUrl.endsWith("-event.m3u8")) {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    actionImageView.setImageResource(R.mipmap.replay);
                    actionTextView.setOnClickListener(null);
                } else {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    actionImageView.setImageResource(R.mipmap.live);
                    actionTextView.setOnClickListener(null);
                }
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if(actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }

        Util.setRichText(descriptionView, this.chat.Title);

        // A null or zero viewer count hides both the number and the icon.
        if(this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(this.chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        // Select mode posts the holder's current chat when tapped and finishes mActivity.
        // Otherwise taps go through setOnMultiClick.
        if(isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatYkItem3Holder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        // File items hide the action layout. Other chats show it.
        if(this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The theme height is width × 5/12 with integer division, so 720 gives 300 and 1000 gives
        // 416.
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth * 5 / 12;
    }

    @Override
    public void onSingleClicked() {
        // Single click passes the bound chat to forChat, and double click calls forChatList.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
