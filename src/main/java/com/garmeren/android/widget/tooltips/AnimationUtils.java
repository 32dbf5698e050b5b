/*
 * Builds the show and hide animators for tooltip views, each scaling and fading the view together
 * on both axes. The animators are returned unstarted, so the caller starts them. popup makes the
 * view visible before growing it. popout shrinks it and then hides it.
 */
package com.garmeren.android.widget.tooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

class AnimationUtils {
    static ObjectAnimator popup(final View view, long duration) {
        // Alpha is zeroed before the view becomes visible, so the view doesn't flash at full
        // opacity before the first frame.
        view.setAlpha(0.0F);
        view.setVisibility(View.VISIBLE);
        PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhA, pvhX, pvhY);
        objectAnimator.setDuration(duration);
        // The overshoot briefly scales the view past full size before it settles at 1.0.
        objectAnimator.setInterpolator(new OvershootInterpolator());
        return objectAnimator;
    }

    static ObjectAnimator popout(final View view, long duration, final AnimatorListenerAdapter animatorListenerAdapter) {
        PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhA, pvhX, pvhY);
        objectAnimator.setDuration(duration);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // GONE also frees the view's layout space once it has shrunk. Only the end
                // callback is passed on to the caller's adapter, and a null adapter is skipped.
                view.setVisibility(View.GONE);
                if (animatorListenerAdapter != null) {
                    animatorListenerAdapter.onAnimationEnd(animation);
                }
            }
        });
        // The view first pulls back slightly, then shrinks past zero scale before the animation
        // ends.
        objectAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        return objectAnimator;
    }
}
