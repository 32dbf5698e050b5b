package com.garmeren.android.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.model.Chat;

/**
 * A gift (a monster) dropping over a live broadcast: it falls from the top; a tap before it is
 * gone catches it. The callback hears whether it was caught.
 */
public class MonsterDropPopup extends MonsterPopup<MonsterDropPopup> {
    /**
     * This is both the fall time and the catch window, so the gift is missed just as it leaves the
     * screen.
     */
    private static final long DURATION = 5000;

    public interface MonsterCallback {
        void callback(boolean result, Chat monster);
    }

    private final Chat monster;
    private final MonsterCallback callback;
    /**
     * The handler is bound to the looper of the thread that builds the popup.
     */
    private final Handler handler = new Handler();
    private boolean finished = false;

    public MonsterDropPopup(Activity activity, Chat monster, MonsterCallback callback) {
        super(activity);
        this.monster = monster;
        this.callback = callback;
    }

    @Override
    protected void build() {
        ImageView view = picture(monster.FileUrl, 96);
        ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layout.addView(view);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The gift falls one screen height, from the top to below the bottom edge.
        ObjectAnimator fall = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, height);
        fall.setDuration(DURATION);
        fall.start();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(false);
            }
        }, DURATION);
    }

    private void finish(boolean caught) {
        // A tap and the timeout can both call this. Only the first one counts, so the callback
        // hears once.
        if (finished) {
            return;
        }
        finished = true;
        // A catch drops the pending timeout.
        handler.removeCallbacksAndMessages(null);
        dismiss();
        callback.callback(caught, monster);
    }
}
