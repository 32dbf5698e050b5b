package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags a post can be given: the entries of the app's tag channel (tagsId), shown in a popup;
 * the tapped tag's name goes to the callback.
 */
public class TagPopupWindow {
    public interface Callback {
        void callback(String tag);
    }

    /**
     * One tag popup at a time; showTags replaces any one already open.
     */
    private static PopupWindow window;

    public static void show(final Activity activity, Long tagsId, final Callback callback) {
        // With no tag channel, nothing is shown and the callback never fires.
        if (tagsId == null) {
            return;
        }
        // The popup is built through runOnUiThread, so this reply may arrive on any thread.
        EventProxy.getInstance().command(tagsId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // When ret is other than 1, or the activity is finishing, the reply is dropped and
                // nothing is shown.
                if (ret != 1 || activity.isFinishing()) {
                    return;
                }
                final List<String> tags = new ArrayList<>();
                List<Entry> all = getAll();
                // Events give their DeviceName and Chats their Title. Other entries, empty names
                // and repeats are skipped, in first-seen order.
                for (Entry entry : all) {
                    String name = null;
                    if (entry instanceof Event) {
                        name = ((Event) entry).DeviceName;
                    } else if (entry instanceof Chat) {
                        name = ((Chat) entry).Title;
                    }
                    if (!TextUtils.isEmpty(name) && !tags.contains(name)) {
                        tags.add(name);
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTags(activity, tags, callback);
                    }
                });
            }
        });
    }

    /**
     * An empty list still opens a popup holding only padding.
     */
    private static void showTags(Activity activity, List<String> tags, final Callback callback) {
        dismiss();
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        FlowLayout layout = new FlowLayout(activity);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(activity.getResources().getColor(R.color.back));
        for (final String tag : tags) {
            TextView tagView = new TextView(activity);
            // Shown with a leading #, but the callback gets the bare name: "#food" hands over
            // "food".
            tagView.setText("#" + tag);
            tagView.setTextColor(activity.getResources().getColor(R.color.barTint));
            tagView.setPadding(padding, padding / 2, padding, padding / 2);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closed before the callback, so the callback may open another tag popup.
                    dismiss();
                    callback.callback(tag);
                }
            });
            layout.addView(tagView, new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        // Focusable and outside-touchable, so a tap outside or the back key closes it.
        window = new PopupWindow(scrollView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        // Cleared even when not showing, so the static field keeps no closed popup.
        window = null;
    }
}
