/*
 * Shows a layered zodiac backdrop. show looks up four child image views and sets the background,
 * shine and confetti layers visible or gone from its three flags. It starts a left rotation on the
 * shine layer and a right rotation on the confetti layer, and only for the layers that are
 * visible. setContentImage then places a bitmap in the content view.
 */
package com.garmeren.module.zodiac;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.R;

public class AnimZodiacBgView extends RelativeLayout {

    /**
     * All four stay null until show runs, so setContentImage must be called after show.
     */
    private ImageView confettiView, shineView, bgView, contentView;

    public AnimZodiacBgView(Context context) {
        super(context);
    }

    public AnimZodiacBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimZodiacBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Child views are looked up on every call rather than in the constructors, so the layout's
     * children must already be inflated when this runs.
     */
    public void show(boolean bgVisible, boolean shineVisible, boolean bubblesVisible) {
        confettiView = (ImageView) findViewById(R.id.confetti_zodiac_view);
        shineView = (ImageView) findViewById(R.id.shine_zodiac_view);
        bgView = (ImageView) findViewById(R.id.bg_zodiac_view);
        contentView = (ImageView) findViewById(R.id.image_zodiac_view);

        bgView.setVisibility(bgVisible ? View.VISIBLE : View.GONE);
        shineView.setVisibility(shineVisible ?View.VISIBLE:View.GONE);
        confettiView.setVisibility(bubblesVisible ?View.VISIBLE:View.GONE);

        if(shineVisible){
            Animation shineAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zodiac_rotation_left);
            shineView.startAnimation(shineAnimation);
        }

        if(bubblesVisible){
            Animation bubblesAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zodiac_rotation_right);
            confettiView.startAnimation(bubblesAnimation);
        }
    }

    public void setContentImage(Bitmap croppedImage) {
        contentView.setImageBitmap(croppedImage);
    }

}
