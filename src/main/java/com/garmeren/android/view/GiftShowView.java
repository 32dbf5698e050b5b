package com.garmeren.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

/**
 * The banner of a gift sent to a live broadcast: the sender's face and name, the gift and how
 * many in a row ("x3"). It slides in at the left and goes after a few seconds; a new gift takes
 * the place of the one shown.
 */
public class GiftShowView {
    private static final long SHOW_TIME = 3000;
    /**
     * One banner is tracked across all parents. Being static, it holds the last banner (and its
     * activity) until that banner fades out.
     */
    private static View current;

    public static void show(Activity activity, Long accountId, String shortName, String name, int count,
                            String fileUrl, RelativeLayout parent) {
        // A banner still showing in the same parent goes at once. One in another parent is left to
        // fade on its own timer.
        if (current != null && current.getParent() == parent) {
            parent.removeView(current);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int face = Math.round(36 * density);
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundResource(R.drawable.rounder_corners_rectangle_black);
        int padding = Math.round(4 * density);
        // The right padding is three times the others.
        banner.setPadding(padding, padding, padding * 3, padding);

        ImageView faceView = new ImageView(activity);
        banner.addView(faceView, new LinearLayout.LayoutParams(face, face));
        // A null account becomes 0, and a negative ID gets the same face and colour as its
        // positive.
        long id = accountId == null ? 0 : Math.abs(accountId);
        FaceLoader.load(activity, id, shortName, Util.getBackgroundColor(id), face, faceView);

        TextView nameView = new TextView(activity);
        nameView.setText(name);
        nameView.setTextColor(activity.getResources().getColor(R.color.white_color));
        nameView.setPadding(padding, 0, padding, 0);
        banner.addView(nameView);

        ImageView giftView = new ImageView(activity);
        banner.addView(giftView, new LinearLayout.LayoutParams(face, face));
        if (!TextUtils.isEmpty(fileUrl)) {
            Picasso.with(activity).load(TransferMgr.signUrl(fileUrl)).resize(face, face).centerInside().into(giftView);
        }

        TextView countView = new TextView(activity);
        // The count is shown as given, e.g. 3 becomes "x3".
        countView.setText("x" + count);
        countView.setTextColor(activity.getResources().getColor(R.color.font_yellow));
        countView.setTextSize(20);
        countView.setPadding(padding, 0, 0, 0);
        banner.addView(countView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = padding * 2;
        parent.addView(banner, params);
        current = banner;

        // The banner starts one screen width off to the left and slides in over 300 ms.
        banner.setTranslationX(-activity.getResources().getDisplayMetrics().widthPixels);
        banner.animate().translationX(0).setDuration(300);
        final View shown = banner;
        final RelativeLayout container = parent;
        // After 3 s it fades over 300 ms and is removed. A banner already replaced still runs
        // this, but current is cleared only if it is still this banner, so a newer one stays
        // tracked.
        banner.postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        container.removeView(shown);
                        if (current == shown) {
                            current = null;
                        }
                    }
                });
            }
        }, SHOW_TIME);
    }
}
