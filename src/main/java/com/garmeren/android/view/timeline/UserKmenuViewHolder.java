package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * The menu row on a profile whose transferinfo names a menu channel ("kMenu"): the channels of
 * that channel drawn as a category row (in its "kMenuStyle"), each opening on a tap.
 */
public class UserKmenuViewHolder extends BaseViewHolder<Event> {
    private final ViewGroup container;
    private Event profile;
    private CategoryView categoryView;

    public UserKmenuViewHolder(View itemView, Event profile, Activity activity) {
        super(itemView);
        this.profile = profile;
        setActivity(activity);
        container = itemView.findViewById(R.id.container);
    }

    @Override
    public void bindData(final Event profile) {
        this.profile = profile;
        String kMenu = profile.getTransferInfo("kMenu");
        // kMenu must be a number, the menu channel's id; otherwise the row is hidden.
        if (!Util.isLong(kMenu)) {
            itemView.setVisibility(View.GONE);
            return;
        }
        // Built and titled once, from the first profile bound; later binds only reload the
        // channels.
        if (categoryView == null) {
            categoryView = new CategoryView(mActivity);
            String style = profile.getTransferInfo("kMenuStyle");
            // A missing or non-numeric kMenuStyle falls back to style 0.
            categoryView.setStyle(Util.isInteger(style) ? Integer.parseInt(style) : 0);
            container.addView(categoryView.getContentView());
            categoryView.setTitle(profile.getTransferInfo("kMenuTitle"));
        }
        // Asks for the menu channel's whole list with the ":" command.
        EventProxy.getInstance().command(Long.parseLong(kMenu), ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // Only a ret of 1 fills the row; any other result leaves it as it was.
                if (ret != 1 || mActivity == null) {
                    return;
                }
                // The views are touched only on the UI thread, whichever thread the callback came
                // on.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        categoryView.setData(getAll());
                    }
                });
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }
}
