package com.garmeren.module.linglongcat.animationview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.module.xingzuo.events.ObtainMeteoroliteEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lets bodies (diamonds, meteorites: each a chat with its picture) fall from the top again and
 * again until cleaned. A tapped body is caught: it flies into the target view when there is one,
 * a caught chat is posted as ObtainMeteoroliteEvent, and the listener is told.
 */
public class FallingLayout extends FrameLayout {
    private static final long FALL_MIN = 3000;
    private static final long FALL_SPREAD = 3000;

    private final Random random = new Random();
    private final List<ValueAnimator> animators = new ArrayList<>();

    public FallingLayout(Context context) {
        super(context);
    }

    public FallingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops count bodies, taking the chats in turn; listener (may be null) hears each catch,
     * target (may be null) is where a caught body flies to.
     */
    public void addFallingBody(int count, Activity activity, List<Chat> chats, final View.OnClickListener listener, final View target) {
        if (chats == null || chats.isEmpty() || count <= 0) {
            return;
        }
        int size = Util.dip2px(activity, 40);
        for (int i = 0; i < count; i++) {
            final Chat chat = chats.get(i % chats.size());
            final ImageView body = new ImageView(activity);
            body.setLayoutParams(new LayoutParams(size, size));
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                Picasso.with(activity).load(TransferMgr.signUrl(chat.FileUrl)).into(body);
            } else {
                body.setImageResource(R.mipmap.ic_launcher);
            }
            body.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    catchBody(body, chat, listener, target);
                }
            });
            addView(body);
            fall(body, size, i * 400L);
        }
    }

    private void fall(final ImageView body, final int size, long delay) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(FALL_MIN + random.nextInt((int) FALL_SPREAD));
        animator.setStartDelay(delay);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        body.setTranslationX(random.nextInt(Math.max(1, getWidth() - size)));
        body.setTranslationY(-size);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                body.setTranslationY(-size + f * (getHeight() + size));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                body.setTranslationX(random.nextInt(Math.max(1, getWidth() - size)));
            }
        });
        animators.add(animator);
        body.setTag(animator);
        animator.start();
    }

    private void catchBody(final ImageView body, Chat chat, View.OnClickListener listener, View target) {
        Object tag = body.getTag();
        if (tag instanceof ValueAnimator) {
            ((ValueAnimator) tag).cancel();
            animators.remove(tag);
        }
        body.setOnClickListener(null);
        if (target != null) {
            int[] from = new int[2];
            int[] to = new int[2];
            body.getLocationOnScreen(from);
            target.getLocationOnScreen(to);
            body.animate().translationXBy(to[0] - from[0]).translationYBy(to[1] - from[1]).scaleX(0.3f).scaleY(0.3f)
                    .setDuration(500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(body);
                        }
                    }).start();
        } else {
            removeView(body);
        }
        if (chat.ID != null && chat.ID > 0) {
            EventBus.getBus().post(new ObtainMeteoroliteEvent(true, chat));
        }
        if (listener != null) {
            listener.onClick(body);
        }
    }

    /**
     * Stops every fall and removes the bodies.
     */
    public void clean() {
        for (ValueAnimator animator : new ArrayList<>(animators)) {
            animator.cancel();
        }
        animators.clear();
        removeAllViews();
    }
}
