package com.garmeren.android.common.player;

/**
 * The player bar's comment button: switchFlag true shows the comments over the video, false hides
 * them.
 */
public class SwitchCommentEventFromPlayerUI {
    /**
     * The state after the tap, not the tap itself.
     */
    public boolean switchFlag;

    public SwitchCommentEventFromPlayerUI(boolean switchFlag) {
        this.switchFlag = switchFlag;
    }
}
