package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * The layer over a live broadcast where the viewers' emojis float up from the bottom right corner
 * and fade out.
 */
public class EmojiLayout extends RelativeLayout {
    private static final long DURATION = 3000;
    private final Random random = new Random();

    public EmojiLayout(Context context) {
        super(context);
    }

    public EmojiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call adds a new view that removes itself when its animation ends, so many can float at
     * once.
     */
    public void addHeart(int resId) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(resId);
        // 36 dp, e.g. 108 px at density 3.
        int size = Math.round(36 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.rightMargin = size / 2;
        addView(heart, params);

        // Rises to the top, but at least four sizes when the layout is small or not yet laid out.
        // At 1000 px high with size 108 it rises 892 px.
        float rise = -Math.max(getHeight() - size, size * 4);
        // Sideways drift is random within plus or minus one size.
        float drift = (random.nextFloat() - 0.5f) * size * 2;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(heart, View.TRANSLATION_Y, 0f, rise),
                ObjectAnimator.ofFloat(heart, View.TRANSLATION_X, 0f, drift),
                ObjectAnimator.ofFloat(heart, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(heart, View.SCALE_X, 0.6f, 1.2f),
                ObjectAnimator.ofFloat(heart, View.SCALE_Y, 0.6f, 1.2f));
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Without this, finished views would pile up in the layout.
                removeView(heart);
            }
        });
        set.start();
    }
}
