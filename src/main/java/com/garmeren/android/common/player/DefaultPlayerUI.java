package com.garmeren.android.common.player;

import android.content.Context;

import com.garmeren.android.R;

/**
 * Plain player controls: title, play/pause, seek bar and time.
 */
public class DefaultPlayerUI extends PlayerUI {
    public DefaultPlayerUI(Context context) {
        super(context);
    }

    /**
     * This layout must contain every view that PlayerUI.init looks up, or init fails.
     */
    @Override
    protected int layoutId() {
        return R.layout.player_ui_default;
    }
}
