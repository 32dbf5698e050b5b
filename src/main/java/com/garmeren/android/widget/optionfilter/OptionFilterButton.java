package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * A filter's button in the OptionFilterBar: it shows the filter's selected choice and carries the
 * filter's config as its tag.
 */
public class OptionFilterButton extends TextView {
    private OptionFilterConfig config;

    public OptionFilterButton(Context context) {
        super(context);
        // 8dp in pixels, rounded; at density 2 that gives 16px at the sides and 8px at top and
        // bottom.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // Goes through the override below, so a new button already has the foreLight text colour.
        setSelected(false);
    }

    /**
     * config must not be null, since its selected choice is read right away; it also becomes the
     * tag.
     */
    public void setData(OptionFilterConfig config) {
        this.config = config;
        setTag(config);
        setSelectValue(config.selected);
    }

    public void setSelectValue(int selected) {
        // Missing texts or an out-of-range choice leave the current text as it is instead of
        // throwing.
        if (config != null && config.texts != null && selected >= 0 && selected < config.texts.length) {
            setText(config.texts[selected] + " ▾");
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTextColor(getResources().getColor(selected ? R.color.barTint : R.color.foreLight));
    }
}
