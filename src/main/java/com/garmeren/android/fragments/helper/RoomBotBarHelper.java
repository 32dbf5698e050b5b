package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tag bar over a bot room's input: the tags picked there go with each question the room asks
 * its bot. A translation bot offers the target languages; an AMA room gets an AMABotBarHelper;
 * other rooms have no bar (null).
 */
public class RoomBotBarHelper {

    /**
     * Shown as tag text and passed on unchanged by getTags.
     */
    static final String[] LANGUAGES = {"en", "zh", "ja", "ko", "fr", "de", "es"};

    protected final Activity mActivity;
    protected final ViewGroup mBarView;
    protected final Like mRoom;
    /**
     * Insertion order is kept and duplicates are impossible. Picking "ja" then "en" gives "ja,en".
     */
    private final Set<String> tags = new LinkedHashSet<>();

    protected RoomBotBarHelper(Activity activity, View barView, Like room) {
        mActivity = activity;
        mBarView = (ViewGroup) barView;
        mRoom = room;
    }

    public static RoomBotBarHelper getHelper(Activity activity, View barView, Like room) {
        // Only the two official room types count as bots. A null room gives no helper.
        boolean bot = room != null && (room.Type == Like.TYPE_OFFICIAL_ALERT_OFF || room.Type == Like.TYPE_OFFICIAL_ALERT_ON);
        RoomBotBarHelper helper = null;
        if (bot && room.SubType == Like.SUBTYPE_AMA) {
            helper = new AMABotBarHelper(activity, barView, room);
        } else if (bot && room.SubType == Like.SUBTYPE_TRANSLATION) {
            helper = new RoomBotBarHelper(activity, barView, room);
            helper.addTags(LANGUAGES);
        }
        // The bar shows only when a helper exists and the bar has children. A helper whose
        // constructor adds no views leaves it hidden.
        barView.setVisibility(helper != null && ((ViewGroup) barView).getChildCount() > 0 ? View.VISIBLE : View.GONE);
        return helper;
    }

    private void addTags(String[] names) {
        // Clears earlier views so a second call does not double the tags.
        mBarView.removeAllViews();
        for (final String name : names) {
            final TextView tagView = newButton(name);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the tag. Selection, text colour and background all follow
                    // set membership.
                    if (tags.contains(name)) {
                        tags.remove(name);
                    } else {
                        tags.add(name);
                    }
                    tagView.setSelected(tags.contains(name));
                    tagView.setTextColor(tags.contains(name) ? Color.WHITE : Color.DKGRAY);
                    tagView.setBackgroundColor(tags.contains(name) ? Color.GRAY : Color.TRANSPARENT);
                }
            });
            mBarView.addView(tagView);
        }
    }

    protected TextView newButton(String text) {
        TextView view = new TextView(mActivity);
        int padding = Util.dip2px(mActivity, 8);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setText(text);
        view.setTextColor(Color.DKGRAY);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The picked tags, comma separated ("" when none).
     */
    public String getTags() {
        return TextUtils.join(",", tags);
    }
}
