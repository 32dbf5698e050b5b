package com.garmeren.android.view.timeline;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * The last row of a paged list, telling how its paging stands: 0 loading, 1 failed, 2 no more,
 * 3 more can be loaded, 4 the list is empty.
 */
public class FootView {
    public static final int LOADING = 0;
    public static final int FAILED = 1;
    public static final int NO_MORE = 2;
    public static final int MORE = 3;
    public static final int EMPTY = 4;

    private final Context context;
    private LinearLayout contentView;
    private ProgressBar progressBar;
    private TextView tipView;
    /**
     * A state set before the row exists is kept here and applied when getContentView builds it.
     */
    private int state = MORE;

    public FootView(Context context) {
        this.context = context;
    }

    public View getContentView() {
        if (contentView == null) {
            // 12 dp in pixels, e.g. 36 px at density 3.
            int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
            contentView = new LinearLayout(context);
            contentView.setOrientation(LinearLayout.HORIZONTAL);
            contentView.setGravity(Gravity.CENTER);
            contentView.setPadding(padding, padding, padding, padding);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            contentView.addView(progressBar);
            tipView = new TextView(context);
            tipView.setTextColor(context.getResources().getColor(R.color.foreLight));
            tipView.setPadding(padding, 0, 0, 0);
            contentView.addView(tipView);
            // Applies the state stored while the row didn't exist yet, so an early setLoading
            // isn't lost.
            setLoading(state);
        }
        return contentView;
    }

    public int getLoading() {
        return state;
    }

    public void setLoading(int state) {
        this.state = state;
        // Before the row is built only the state is recorded; getContentView shows it later.
        if (contentView == null) {
            return;
        }
        // The spinner is visible only while loading; every other state hides it.
        progressBar.setVisibility(state == LOADING ? View.VISIBLE : View.GONE);
        switch (state) {
            case LOADING:
                tipView.setText(R.string.foot_loading);
                break;
            case FAILED:
                tipView.setText(R.string.foot_failed);
                break;
            case MORE:
                tipView.setText(R.string.more);
                break;
            default:
                // Nothing more (2) or nothing at all (4): the row stays as a plain end mark.
                tipView.setText("");
                break;
        }
    }
}
