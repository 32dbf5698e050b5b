/*
 * Builds a horizontally scrolling strip of chat cards for an activity, created lazily the first
 * time getContentView is called. The card layout and the text colour come from the style field
 * when each holder is created, so setStyle must run before the strip first lays out items to
 * affect them. setData replaces the shared items list and refreshes the adapter; that list is also
 * read by each card's tap handler. Tapping a card either plays that chat's page or file URL
 * directly, or opens the autoplay screen with the IDs of every chat in the strip.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoryBarView {
    /**
     * Style codes chosen through setStyle; any value outside these four uses the default card
     * layout.
     */
    private static final int STYLE_DEFAULT = 0, STYLE_SQUARE = 1, STYLE_CIRCLE = 2, STYLE_SLIM = 3;
    protected Activity mActivity;
    protected View contentView;

    private RecyclerView listView;
    private int style = STYLE_DEFAULT;
    /**
     * Backing list shared by the adapter and every holder's click listener; setData changes it in
     * place.
     */
    List<Chat> items = new ArrayList<Chat>();

    public StoryBarView(Activity activity) {
        this.mActivity = activity;
    }

    public void setTitle(String title) {
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public View getContentView() {
        // Builds the RecyclerView and adapter only once; later calls return the same view.
        if (contentView == null) {
            listView = new RecyclerView(mActivity);
            contentView = listView;
            // Pads only the left and top edges by 8dp.
            listView.setPadding(Util.dip2px(mActivity, 8.0F), Util.dip2px(mActivity, 8.0F), 0, 0);
            LinearLayoutManager manager = new LinearLayoutManager(mActivity);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            listView.setLayoutManager(manager);
            listView.setAdapter(new RecyclerView.Adapter<StoryItemHolder>() {
                @Override
                public StoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    int layoutId = R.layout.category_card_default;
                    if (style == STYLE_CIRCLE) {
                        layoutId = R.layout.category_card_circle;
                    } else if (style == STYLE_SLIM) {
                        layoutId = R.layout.category_card_slim;
                    } else if (style == STYLE_SQUARE) {
                        layoutId = R.layout.category_card_square;
                    }
                    View itemView = LayoutInflater.from(mActivity).inflate(layoutId, parent, false);
                    return new StoryItemHolder(itemView) {
                    };
                }

                @Override
                public void onBindViewHolder(StoryItemHolder holder, int position) {
                    holder.bindData(items.get(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            });
        }
        return contentView;
    }

    private class StoryItemHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private TextView tv;
        private Chat mChat;

        public StoryItemHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.image_view);
            tv = (TextView) itemView.findViewById(R.id.text_view);

            // Default and circle cards use the fore colour for text; square and slim cards keep
            // the layout's own colour.
            if (style == STYLE_DEFAULT || style == STYLE_CIRCLE) {
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
            }
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chats with an "onChain" extra are played directly, using PageUrl unless it
                    // is empty or the literal string "null", then FileUrl; nothing happens if both
                    // are empty.
                    if (mChat.hasExtraInfo("onChain")) {
                        if (!TextUtils.isEmpty(mChat.PageUrl) || !TextUtils.isEmpty(mChat.FileUrl)) {
                            SimplePlayActivity.play(mActivity, !TextUtils.isEmpty(mChat.PageUrl) && !mChat.PageUrl.equals("null") ? mChat.PageUrl : mChat.FileUrl);
                        }
                    } else {
                        // All other chats open autoplay with every item's ID in list order, not
                        // just the tapped chat.
                        long[] chatId = new long[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            chatId[i] = items.get(i).ID;
                        }
                        AutoPlayActivity.goPlay(mActivity, chatId);
                    }
                }
            };
            iv.setOnClickListener(listener);
            tv.setOnClickListener(listener);

            // Circle cards are a quarter of the screen width less 10dp; on a 1080-pixel screen
            // that is 270 pixels minus the converted 10dp.
            if (style == STYLE_CIRCLE) {
                int width = SystemUtil.getScreenWidth(mActivity) / 4 - Util.dip2px(mActivity, 10.0F);
                itemView.getLayoutParams().width = width;
                tv.getLayoutParams().width = width;
            }
        }

        public void bindData(Chat chat) {
            this.mChat = chat;
            // The image is loaded only when FileUrl is non-empty, from the signed URL,
            // centre-cropped to the size Util.resize derives from the image view's layout params.
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                String url = TransferMgr.signUrl(mChat.FileUrl);
                int[] size = Util.resize(iv.getLayoutParams().width, iv.getLayoutParams().height);
                Picasso.with(mActivity).load(url).centerCrop().resize(size[0], size[1]).into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            tv.setText(chat.Title);
        }
    }

    /**
     * Must be called after getContentView, since listView is created there; the list's contents
     * are copied in, so later changes to the caller's list are not shown.
     */
    public void setData(List<Chat> list) {
        items.clear();
        items.addAll(list);
        listView.getAdapter().notifyDataSetChanged();
    }
}
