package com.garmeren.android.common.player;

import android.content.Context;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;

/**
 * Player controls of a screen that turns with the phone: besides the plain controls, close,
 * share and more at the top, and the comment and full-screen switches at the bottom; these are
 * told to the broadcast screen through the bus.
 */
public class OrientPlayerUI extends PlayerUI {
    /**
     * Starts true, so comments are shown until the first tap on the comment button.
     */
    private boolean commentsShown = true;

    public OrientPlayerUI(Context context) {
        super(context);
    }

    /**
     * Besides PlayerUI's views, this layout needs the close, share, more, comment and fullscreen
     * buttons.
     */
    @Override
    protected int layoutId() {
        return R.layout.player_ui_orient;
    }

    @Override
    public void init(String title) {
        // super.init inflates the layout first; none of the buttons below exist before it runs.
        super.init(title);
        findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ClickCloseEventFromPlayerUI());
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ClickShareEventFromPlayerUI());
            }
        });
        findViewById(R.id.more_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ClickMoreEventFromPlayerUI());
            }
        });
        findViewById(R.id.comment_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsShown = !commentsShown;
                // The button is selected while comments are hidden.
                v.setSelected(!commentsShown);
                // Each tap posts the new state, so listeners keep no state of their own.
                EventBus.getBus().post(new SwitchCommentEventFromPlayerUI(commentsShown));
            }
        });
        findViewById(R.id.fullscreen_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new FullScreenEventFromPlayerUI());
            }
        });
    }
}
