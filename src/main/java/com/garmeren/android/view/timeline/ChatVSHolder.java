/*
 * Shows a chat tile with title, cover image, a counter with an icon, an optional duration and the
 * owner's avatar and name. bindData keeps the chat and hands it to setChatData, which fills the
 * views; when the chat has a ReferenceID the counter, duration and owner come from that referenced
 * chat, fetched asynchronously and applied on the UI thread only if the tile still shows the same
 * chat. Clicks either post a SelectItemEvent and close the screen in select mode, or go through
 * the base class's multi-click handling to onSingleClicked or onDoubleClicked.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatVSHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatVSHolder";
    private TextView tvTitle;
    private ImageView imageView;
    private ImageView flagImage;
    private ImageView headimageView;
    private TextView tvName;
    private TextView num;
    private TextView totalTime;
    /**
     * Bound chat; the single-click handler acts on it.
     */
    public Chat chat;
    public Chat linkChat;
    /**
     * Chat last passed to setChatData; the referenced-chat callback compares against it to drop
     * results for an earlier binding.
     */
    private Chat shownChat;

    public ChatVSHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.tv_title);
        imageView = view.findViewById(R.id.theme_image_view);
        flagImage = view.findViewById(R.id.flagImage);
        headimageView = view.findViewById(R.id.head_icon_view);
        tvName = view.findViewById(R.id.user_name_view);
        num = view.findViewById(R.id.price_amount_view);
        totalTime = view.findViewById(R.id.tv_time);
    }

    @Override
    public void bindData(Chat mChat) {
        chat = mChat;
        setChatData(chat);
    }

    public void setChatData(final Chat chat) {
        shownChat = chat;
        if (chat != null) {
            // Rewrites the stream URL inside the model once the chat is over five minutes old, for
            // example "abc-.m3u8" to "abc-event.m3u8"; the rewritten value stays on the object.
            if(chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime) > Constant.FIVE_MINUTES){
                chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
            }
            tvTitle.setText(chat.getTitle());
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                // The cover URL is signed first; a failed load leaves the grey colour.
                String imageUrl = TransferMgr.signUrl(chat.FileUrl);
                Picasso.with(imageView.getContext()).load(imageUrl).error(R.color.grey).into(imageView);
            } else {
                // Cancels any pending load so a recycled view is not filled with the previous
                // chat's cover.
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
                imageView.setImageDrawable(null);
                imageView.setBackgroundResource(R.color.grey);
            }
            // Until the referenced chat arrives, the counter and owner views keep whatever the
            // previous binding left.
            if (chat.ReferenceID != 0) {
                final Chat requested = chat;
                ChatProxy.getInstance().getChat(chat.ReferenceID, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (chat != null && shownChat == requested) {
                                    setNum(chat);
                                }
                            }
                        });

                    }
                });
            } else {
                setNum(chat);
            }

            // The listener is replaced on every bind so its closure holds the current chat.
            if (isSelectFunction()) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getBus().post(new SelectItemEvent(chat));
                            mActivity.finish();
                        }
                    });
                } else {
                    setOnMultiClick(itemView);
                }

        }
    }

    private void setNum(Chat chat) {
        String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);

        // SubType 21 shows the friends icon with LiveCount; every other subtype shows the viewer
        // icon with ViewerCount.
        if (chat != null && chat.SubType == 21) {
            flagImage.setImageResource(R.mipmap.poollive_friends);
            num.setText(""+chat.LiveCount);
        } else {
            flagImage.setImageResource(R.mipmap.poollive_viewer);
            num.setText(""+chat.ViewerCount);
        }

        if (chat != null && chat.SubType == 22) {
            totalTime.setVisibility(View.VISIBLE);
            String timer = "";
            // PhotoID*10 is read as seconds. For PhotoID 400: 4000 s gives "1 : ", then
            // 4000%3600/60 = 6 gives "06 : ", then 4000%60 = 40 gives "1 : 06 : 40". Hours appear
            // only when non-zero, and minutes are always two digits.
            if (chat.PhotoID * 10 / 3600 > 0) {
                timer = ((chat.PhotoID * 10 / 3600) + " : ");
            }

            if (chat.PhotoID * 10 % 3600 / 60 >= 10) {
                timer += ((chat.PhotoID * 10 % 3600 / 60) + " : ");
            }

            if (chat.PhotoID * 10 % 3600 / 60 >= 0 && chat.PhotoID * 10 % 3600 / 60 < 10) {
                timer += ("0" + (chat.PhotoID * 10 % 3600 / 60) + " : ");
            }

            if (chat.PhotoID * 10 % 60 >= 10) {
                timer += (chat.PhotoID * 10 % 60);
            } else if (chat.PhotoID * 10 % 60 > 0) {
                timer += ("0" + (chat.PhotoID * 10 % 60));
            } else {
                timer += ("00");
            }

            totalTime.setText(timer);
        } else {
            totalTime.setVisibility(View.GONE);
        }
        if (headimageView != null) {
            // The absolute AccountID drives both the avatar and its colour, so a negative id draws
            // the same as its positive.
            FaceLoader.load(headimageView.getContext(), Math.abs(chat.AccountID), name, Util.getBackgroundColor(Math.abs(chat.AccountID)), headimageView.getLayoutParams().width, headimageView);
        }
        tvName.setText(chat.getAccountName());
    }

    @Override
    public void onSingleClicked() {
            // Opens the bound chat through the base class.
            forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        // A double click goes to the base class's chat-list action instead.
        forChatList();
    }

    @Override
    public void setTileWidth(int width) {

    }

}
