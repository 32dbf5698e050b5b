package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;

/**
 * What the monster popups over a live broadcast share: a window over the whole screen, and the
 * pictures of the monsters in it.
 */
abstract class MonsterPopup<T extends MonsterPopup<T>> {
    protected final Activity activity;
    protected PopupWindow window;
    protected FrameLayout layout;
    protected final float density;

    MonsterPopup(Activity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
    }

    protected abstract void build();

    /**
     * Subclasses fill layout in build(), so layout must exist before build() runs, and the window
     * is made afterwards around the finished views. The self-typed T lets config().show() chain on
     * the subclass.
     */
    @SuppressWarnings("unchecked")
    public T config() {
        layout = new FrameLayout(activity);
        // Alpha 90 of 255 dims the broadcast under the popup.
        layout.setBackgroundColor(Color.argb(90, 0, 0, 0));
        build();
        window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T show() {
        // Needs config() first, because window is null until then.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return (T) this;
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    protected ImageView picture(String fileUrl, int sizeDp) {
        ImageView view = new ImageView(activity);
        // Dp to pixels: 64 dp at density 2.0 is 128 px.
        int size = Math.round(sizeDp * density);
        view.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        // A null or empty URL leaves a blank square of the same size, so the layout does not
        // shift.
        if (!TextUtils.isEmpty(fileUrl)) {
            Picasso.with(activity).load(TransferMgr.signUrl(fileUrl)).resize(size, size).centerInside().into(view);
        }
        return view;
    }

    /**
     * Closes the popup before running then, which must not be null.
     */
    protected View.OnClickListener closer(final Runnable then) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                then.run();
            }
        };
    }
}
