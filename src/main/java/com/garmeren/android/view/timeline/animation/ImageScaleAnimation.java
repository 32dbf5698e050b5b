package com.garmeren.android.view.timeline.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * The slow zoom of a tile's cover picture once it has loaded: the picture grows a little about
 * its centre and back, over and over, while it is shown.
 */
public class ImageScaleAnimation {
    private static final float SCALE = 1.15f;
    private static final long DURATION = 6000;

    private final View view;

    public ImageScaleAnimation(View view) {
        this.view = view;
    }

    public void start() {
        // Grows to 115% about the view's centre over 6 seconds, then shrinks back over 6, with no
        // end.
        ScaleAnimation animation = new ScaleAnimation(1f, SCALE, 1f, SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DURATION);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        // Replaces any animation already set on the view.
        view.startAnimation(animation);
    }
}
