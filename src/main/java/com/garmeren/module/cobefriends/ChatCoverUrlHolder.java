/*
 * Shows a slideshow for a chat tile whose Event carries an Address. Binding takes the number after
 * the last "/" of that address and loads that event through EventProxy. It then issues a ":"
 * command for the event and hands the returned entries, on the UI thread, to a TopViewPager placed
 * in topLayout. width is read when the slideshow is built, so the last setTileWidth before the
 * results arrive sets the pager size.
 */
package com.garmeren.module.cobefriends;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class ChatCoverUrlHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    private int width;
    public Event mEvent;
    private LinearLayout topLayout;
    private TopViewPager topViewPager;

    public ChatCoverUrlHolder(View itemView, Event event) {
        super(itemView);
        this.mEvent = event;
        topLayout = itemView.findViewById(R.id.topLayout);
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        if (mEvent != null) {
            final String address = mEvent.Address;
            if (!TextUtils.isEmpty(address)) {
                // An address ending in "/1024" yields "1024". A suffix that is not a whole number
                // makes Long.parseLong throw from bindData itself.
                final String num = address.substring(address.lastIndexOf("/") + 1);
                EventProxy.getInstance().getEvent(Long.parseLong(num), true, new EventCallback() {
                    @Override
                    public void callback(Event e) {
                        super.callback(e);
                        // ret is the callback's status; only status 1 with a non-null event goes
                        // on to the command request.
                        if (ret == 1 && e != null) {
                            EventProxy.getInstance().command(Long.parseLong(num),
                                    ":", null, null, true, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            super.callback();
                                            if (ret == 1) {
                                                List<Entry> entries = this.getAll();
                                                mActivity.runOnUiThread(() -> {
                                                    // The holder may have been rebound while the
                                                    // requests ran; the identity check drops entries
                                                    // that belong to an earlier chat.
                                                    if (chat == data) slideshow(entries, e);
                                                });
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
        }
    }

    private void slideshow(List<Entry> data, Event event) {
        // Each call replaces the pager previously added to topLayout, so rebinding the same holder
        // shows a single slideshow.
        if (topViewPager != null) topLayout.removeView(topViewPager.getContentView());
        // The pager is as wide as the tile, capped at the screen width, while its height is the
        // uncapped tile width.
        topViewPager = new TopViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), width));
        topViewPager.setHeight2(width);
        topLayout.addView(topViewPager.getContentView());

        topViewPager.setData(data);

        String duration = null;
        // The fetched event's autoPlay value takes precedence over the holder's own event's. It
        // must be an integer string, since it is parsed and passed unchanged to setAutoRotation.
        if (event.hasTransferInfo("autoPlay")) {
            duration = event.getTransferInfo("autoPlay");
        } else if (mEvent.hasTransferInfo("autoPlay")) {
            duration = mEvent.getTransferInfo("autoPlay");
        }
        if (!TextUtils.isEmpty(duration))
            topViewPager.setAutoRotation(Integer.parseInt(duration));
    }

    public void setOnClickListener(View.OnClickListener listener) {
    }

    @Override
    public void setTileWidth(int tileWidth) {
        // Stores the width for the next slideshow and makes topLayout square by giving it the tile
        // width as its height.
        this.width = tileWidth;
        ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
        layoutParams.height = tileWidth;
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
