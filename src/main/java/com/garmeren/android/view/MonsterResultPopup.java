package com.garmeren.android.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * What the hunt caught: the caught monsters' pictures and names; a tap closes it and the
 * callback hears the caught ones.
 */
public class MonsterResultPopup extends MonsterPopup<MonsterResultPopup> {

    public interface ResultCallback {
        void callback(List<Chat> monsters);
    }

    private final List<Chat> caught = new ArrayList<>();
    private final ResultCallback callback;

    /**
     * caught keeps the order of monsters, not the order of taps. A pressed ID with no matching
     * monster is dropped, and a monster listed twice is caught twice.
     */
    public MonsterResultPopup(Activity activity, List<Long> pressed, List<Chat> monsters, ResultCallback callback) {
        super(activity);
        this.callback = callback;
        for (Chat monster : monsters) {
            if (pressed.contains(monster.ID)) {
                caught.add(monster);
            }
        }
    }

    @Override
    protected void build() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setBackgroundColor(activity.getResources().getColor(R.color.back));
        int padding = Math.round(16 * density);
        column.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        // With none caught, the title reads "You caught 0" and the column holds only the title.
        title.setText("You caught " + caught.size());
        title.setTextColor(activity.getResources().getColor(R.color.fore));
        column.addView(title);
        for (Chat monster : caught) {
            column.addView(picture(monster.FileUrl, 64));
            TextView name = new TextView(activity);
            name.setText(monster.Title);
            name.setTextColor(activity.getResources().getColor(R.color.foreLight));
            column.addView(name);
        }
        layout.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A tap anywhere on the dimmed screen closes it and reports. The callback gets the caught
        // list itself and must not be null.
        layout.setOnClickListener(closer(new Runnable() {
            @Override
            public void run() {
                callback.callback(caught);
            }
        }));
    }
}
