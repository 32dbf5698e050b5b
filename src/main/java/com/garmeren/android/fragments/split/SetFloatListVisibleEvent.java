package com.garmeren.android.fragments.split;

/**
 * Shows or hides the floating list that a split channel lays over its map.
 */
public class SetFloatListVisibleEvent {
    /**
     * True shows the floating list; false hides it.
     */
    public boolean isVisible;

    public SetFloatListVisibleEvent(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
