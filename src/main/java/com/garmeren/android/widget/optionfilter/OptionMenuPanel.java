package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * The panel under an OptionFilterBar. In POPUP mode it opens with the choices of the tapped
 * filter and closes when one is picked. In IMMEDIATELY mode (a toggle filter) a tap on a filter
 * moves it straight to its next choice without opening anything. Either way the pick goes back
 * to the bar.
 */
public class OptionMenuPanel extends ScrollView {
    public enum Mode {
        POPUP,
        IMMEDIATELY
    }

    private Mode mode = Mode.POPUP;
    private OptionFilterBar filterBar;
    private LinearLayout listLayout;

    public OptionMenuPanel(Context context) {
        super(context);
        init();
    }

    public OptionMenuPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        listLayout = new LinearLayout(getContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        addView(listLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setFilterBar(OptionFilterBar filterBar) {
        this.filterBar = filterBar;
    }

    public void show(final OptionFilterConfig config) {
        // With no choices nothing opens, and IMMEDIATELY mode never takes a modulo by zero.
        if (config.texts == null || config.texts.length == 0) {
            return;
        }
        if (mode == Mode.IMMEDIATELY) {
            // Steps to the next choice and wraps: with 3 texts, choice 2 goes back to 0.
            select(config, (config.selected + 1) % config.texts.length);
            return;
        }
        // Old rows are dropped so that reopening for another filter shows only that filter's
        // choices.
        listLayout.removeAllViews();
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < config.texts.length; i++) {
            // A final copy of i, because the click listener captures it.
            final int choice = i;
            TextView option = new TextView(getContext());
            option.setText(config.texts[i]);
            option.setPadding(padding, padding, padding, padding);
            option.setTextColor(getResources().getColor(i == config.selected ? R.color.barTint : R.color.fore));
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel is hidden before the bar is told, so the bar already sees it
                    // closed.
                    release();
                    select(config, choice);
                }
            });
            listLayout.addView(option);
        }
        setBackgroundColor(getResources().getColor(R.color.back));
        setVisibility(VISIBLE);
    }

    /**
     * The config is changed in place, and the bar gets that same object back.
     */
    private void select(OptionFilterConfig config, int choice) {
        config.selected = choice;
        if (filterBar != null) {
            filterBar.setFilterSelected(config);
        }
    }

    /**
     * Clears the rows and hides the panel; on a panel that is already closed it changes nothing.
     */
    public void release() {
        listLayout.removeAllViews();
        setVisibility(GONE);
    }
}
