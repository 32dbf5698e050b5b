package com.garmeren.android.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.model.Chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The monster hunt over a live broadcast: up to three monsters wander over the host's picture
 * for a few seconds; each tapped is caught. When time is up (or all are caught) the callback
 * hears whether any was caught, which, and the monsters that were out.
 */
public class MonsterTrapPopup extends MonsterPopup<MonsterTrapPopup> {
    /**
     * The hunt's length in ms, counted from build() (that is, config()), not from show().
     */
    private static final long DURATION = 8000;

    public interface MonsterCallback {
        void callback(boolean result, List<Long> pressed, List<Chat> monsters);
    }

    private final String hostPhotoUrl;
    private final List<Chat> monsters;
    private final MonsterCallback callback;
    private final List<Long> pressed = new ArrayList<>();
    /**
     * Handler() binds to the constructing thread's looper, so construct this popup on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * finish() can come from both the timer and the last tap; this flag makes it run once.
     */
    private boolean finished = false;

    public MonsterTrapPopup(Activity activity, String hostPhotoUrl, List<Chat> monsters, MonsterCallback callback) {
        super(activity);
        this.hostPhotoUrl = hostPhotoUrl;
        this.monsters = monsters;
        this.callback = callback;
    }

    @Override
    protected void build() {
        ImageView host = picture(hostPhotoUrl, 120);
        ((FrameLayout.LayoutParams) host.getLayoutParams()).gravity = Gravity.CENTER;
        host.setAlpha(0.6f);
        layout.addView(host);
        TextView tip = new TextView(activity);
        tip.setText("Tap the monsters to catch them!");
        tip.setTextColor(0xFFFFFFFF);
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tipParams.topMargin = Math.round(48 * density);
        layout.addView(tip, tipParams);
        Random random = new Random();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        for (final Chat monster : monsters) {
            final ImageView view = picture(monster.FileUrl, 72);
            // Starts anywhere in the left half across, and between one sixth and two thirds of the
            // height down. Math.max(1, ...) keeps the nextInt bound positive.
            view.setX(random.nextInt(Math.max(1, width / 2)));
            view.setY(random.nextInt(Math.max(1, height / 2)) + height / 6f);
            layout.addView(view);
            // Swings between the start x and another random x in the left half until the window
            // goes. Each pass takes 1500 to 2999 ms.
            ObjectAnimator walk = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, view.getX(),
                    random.nextInt(Math.max(1, width / 2)));
            walk.setDuration(1500 + random.nextInt(1500));
            walk.setRepeatMode(ValueAnimator.REVERSE);
            walk.setRepeatCount(ValueAnimator.INFINITE);
            walk.start();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap on an already caught ID does not count twice.
                    if (!pressed.contains(monster.ID)) {
                        pressed.add(monster.ID);
                        view.setVisibility(View.INVISIBLE);
                    }
                    // Catching all of them ends the hunt before time is up.
                    if (pressed.size() == monsters.size()) {
                        finish();
                    }
                }
            });
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION);
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        // Drops the pending timeout so it cannot fire after the popup is gone.
        handler.removeCallbacksAndMessages(null);
        dismiss();
        // result is true when at least one was caught. pressed holds the IDs in tap order.
        callback.callback(!pressed.isEmpty(), pressed, monsters);
    }
}
