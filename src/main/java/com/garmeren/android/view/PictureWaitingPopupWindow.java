package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The pictures the host picked to show in a live broadcast, waiting in a row at the bottom: a tap
 * on one hands it to the callback (which shows it to the viewers) and takes it out of the row;
 * the row closes when it is empty.
 */
public class PictureWaitingPopupWindow {

    public interface Callback {
        void callback(String url);
    }

    /**
     * Returns the window so the caller can close it early. Each photo is a local path or a URI.
     */
    public static PopupWindow show(Activity activity, String[] photos, final Callback callback) {
        float density = activity.getResources().getDisplayMetrics().density;
        final int size = Math.round(72 * density);
        int margin = Math.round(4 * density);
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(margin, margin, margin, margin);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setBackgroundColor(Color.argb(120, 0, 0, 0));
        scroll.addView(row);
        // Neither focusable nor outside-touchable, so the broadcast beneath keeps its touches and
        // keys. Only emptying the row or the returned window closes it.
        final PopupWindow window = new PopupWindow(scroll, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setOutsideTouchable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // An empty array still shows an empty strip, which closes only through the returned
        // window.
        for (final String photo : photos) {
            final ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = margin;
            row.addView(view, params);
            Uri uri = photo.startsWith("/") ? Uri.fromFile(new File(photo)) : Uri.parse(photo);
            Picasso.with(activity).load(uri).resize(size, size).centerCrop().into(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taken out before the callback, so each picture is handed over once. The row
                    // closes after the last callback returns.
                    row.removeView(view);
                    callback.callback(photo);
                    if (row.getChildCount() == 0) {
                        window.dismiss();
                    }
                }
            });
        }
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return window;
    }
}
