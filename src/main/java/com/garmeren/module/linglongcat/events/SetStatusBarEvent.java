package com.garmeren.module.linglongcat.events;

import android.graphics.Bitmap;

/**
 * Carries the background of the tab now shown, for the host to tint its status bar with.
 */
public class SetStatusBarEvent {
    public Bitmap bitmap;

    public SetStatusBarEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
