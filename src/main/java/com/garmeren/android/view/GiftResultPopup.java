package com.garmeren.android.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * The gift just caught: its picture, name and what it is worth; a tap closes it and the callback
 * hears the gift.
 */
public class GiftResultPopup extends MonsterPopup<GiftResultPopup> {

    /**
     * Receives the gift this popup shows.
     */
    public interface ResultCallback {
        void callback(Chat monster);
    }

    private final Chat gift;
    private final ResultCallback callback;

    /**
     * callback must not be null; it is called on the tap that closes the popup.
     */
    public GiftResultPopup(Activity activity, Chat gift, ResultCallback callback) {
        super(activity);
        this.gift = gift;
        this.callback = callback;
    }

    @Override
    protected void build() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setBackgroundColor(activity.getResources().getColor(R.color.back));
        int padding = Math.round(16 * density);
        column.setPadding(padding, padding, padding, padding);
        column.addView(picture(gift.FileUrl, 96));
        TextView name = new TextView(activity);
        name.setText(gift.Title);
        name.setTextColor(activity.getResources().getColor(R.color.fore));
        column.addView(name);
        TextView points = new TextView(activity);
        // Points is shown with a plus sign, e.g. 20 becomes "+20".
        points.setText("+" + gift.Points);
        points.setTextColor(activity.getResources().getColor(R.color.font_yellow));
        column.addView(points);
        layout.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The listener is on layout, not on the column, so a tap anywhere on it closes the popup
        // and passes the gift on.
        layout.setOnClickListener(closer(new Runnable() {
            @Override
            public void run() {
                callback.callback(gift);
            }
        }));
    }
}
