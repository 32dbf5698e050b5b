package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

/**
 * The "play all" bar over a channel's list (channels with "iPlay" or "nagList" in their
 * transferinfo): the text of "iPlay", or the channel's name, and a play button whose tap the
 * screen sets to play the list's items. A "nagList" naming a channel adds how many of that
 * channel's items wait to be seen; it is counted again each time the screen comes back.
 */
public class AutoplayView {
    private final Context context;
    private LinearLayout contentView;
    private TextView titleView;
    private ImageView autoplayButton;
    private String title;
    private Long nagId;

    public AutoplayView(Context context) {
        this.context = context;
    }

    public View getContentView() {
        if (contentView == null) {
            // 8dp in pixels. At density 2.0 this is 16 px, so the left padding is 32 px and the
            // other sides 16 px.
            int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
            contentView = new LinearLayout(context);
            contentView.setOrientation(LinearLayout.HORIZONTAL);
            contentView.setGravity(Gravity.CENTER_VERTICAL);
            contentView.setPadding(padding * 2, padding, padding, padding);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = new TextView(context);
            titleView.setTextColor(context.getResources().getColor(R.color.fore));
            // A width of 0 with weight 1 makes the title fill whatever the button leaves, which
            // keeps the button at the right edge.
            contentView.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            autoplayButton = new ImageView(context);
            autoplayButton.setImageResource(R.mipmap.home_autoplay);
            autoplayButton.setPadding(padding, padding, padding, padding);
            contentView.addView(autoplayButton);
        }
        return contentView;
    }

    public View getAutoplayButton() {
        // The views are built on first use, so every public method builds them before touching
        // titleView or autoplayButton.
        getContentView();
        return autoplayButton;
    }

    public void setData(Event event) {
        getContentView();
        String text = event.getTransferInfo("iPlay");
        // An empty "iPlay", or the value "1", falls back to the channel's name.
        if (TextUtils.isEmpty(text) || "1".equals(text)) {
            text = event.DeviceName;
        }
        // The bare title is kept so each count is appended to it, not to a title that already
        // carries an earlier count.
        title = text;
        titleView.setText(title);
        String nag = event.getTransferInfo("nagList");
        // A "nagList" that is not a number clears nagId, so nothing is counted and the title stays
        // bare.
        nagId = Util.isLong(nag) ? Long.parseLong(nag) : null;
        countNag();
    }

    public void onResume() {
        countNag();
    }

    private void countNag() {
        if (nagId == null) {
            return;
        }
        EventProxy.getInstance().nagCommand(nagId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // Only an answer with ret 1 changes the title, and only when the context is an
                // Activity, because the change is posted to the UI thread through it.
                if (ret != 1 || !(context instanceof Activity)) {
                    return;
                }
                final int waiting = chats.size();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A count of 0 shows the bare title, such as "News"; 3 waiting shows "News
                        // (3)".
                        titleView.setText(waiting > 0 ? title + " (" + waiting + ")" : title);
                    }
                });
            }
        });
    }
}
