/*
 * Shows a row of filter buttons, one per OptionFilterConfig, and records the option chosen for
 * each filter. setData builds the buttons once, each with an id equal to its config's position in
 * the list. A click uses that id to pick the config and has the menu panel show it, so
 * setMenuPanel must be called before any click. setFilterSelected then stores the chosen value and
 * notifies the listener. Mode decides whether the stored map keeps several filters or only the
 * latest one.
 */
package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionFilterBar extends LinearLayout implements View.OnClickListener {

    /**
     * Defaults to MULTI_SELECT, so choices for several filters build up in params until setMode
     * changes it.
     */
    private Mode mode = Mode.MULTI_SELECT;

    private List<OptionFilterButton> buttons = new ArrayList<>();
    private List<OptionFilterConfig> mConfigs = new ArrayList<>();
    /**
     * Maps each filter's config index to its chosen value string; getParameters hands out this
     * same map.
     */
    private Map<Integer, String> params = new HashMap<>();

    private OnFilterListener mListener;
    private OptionMenuPanel menuPanel;

    public OptionFilterBar(Context context) {
        super(context);
        init(context);
    }

    public OptionFilterBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OptionFilterBar(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setListener(OnFilterListener listener) {
        mListener = listener;
    }

    public void setMenuPanel(OptionMenuPanel panel) {
        menuPanel = panel;
    }

    /**
     * Only works while the bar has no children, so later calls are ignored and the first config
     * list stays in use.
     */
    public void setData(List<OptionFilterConfig> configs) {
        if (getChildCount() == 0) {
            mConfigs = configs;
            int marginH = Util.dip2px(getContext(), 8);
            int marginV = Util.dip2px(getContext(), 4);
            int index = 0;
            for (OptionFilterConfig config : configs) {
                OptionFilterButton button = new OptionFilterButton(getContext());
                button.setData(config);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.leftMargin = marginH;
                params.rightMargin = marginH;
                params.topMargin = marginV;
                params.bottomMargin = marginV;

                addView(button, params);
                buttons.add(button);

                // Ids run 0, 1, 2 in list order, so onClick can use v.getId() directly as a
                // position in mConfigs.
                button.setId(index++);
                button.setOnClickListener(this);
            }

            // The first button starts highlighted unless the panel pops up; an empty list leaves
            // none selected.
            if (buttons.size() > 0 && (menuPanel == null || menuPanel.getMode() != OptionMenuPanel.Mode.POPUP)) {
                buttons.get(0).setSelected(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // In popup mode a click toggles the tapped button and clears every other one. Selecting
        // shows that button's config and deselecting releases the panel. In any other panel mode
        // the config is shown without changing selection.
        if (menuPanel.getMode() == OptionMenuPanel.Mode.POPUP) {
            for (OptionFilterButton button : buttons) {
                if (button == v) {
                    button.setSelected(!button.isSelected());
                    if (button.isSelected()) {
                        menuPanel.show(mConfigs.get(v.getId()));
                    } else {
                        menuPanel.release();
                    }
                } else {
                    button.setSelected(false);
                }
            }
        } else {
            menuPanel.show(mConfigs.get(v.getId()));
        }
    }

    public void setFilterSelected(OptionFilterConfig config) {
        // Single-select keeps only the latest filter, so any earlier entries are dropped before
        // the new one is stored.
        if (mode == Mode.SINGLE_SELECT) {
            params.clear();
        }
        // In multi-select, option 0 counts as no filter and removes the entry. With values
        // {"a","b"}, selected 1 and index 2, the map stores 2 → "b". With no values it stores the
        // number itself, "1".
        if (config.selected == 0 && mode == Mode.MULTI_SELECT) {
            params.remove(config.index);
        } else {
            if (config.values != null && config.values.length > 0) {
                params.put(config.index, config.values[config.selected]);
            } else {
                params.put(config.index, "" + config.selected);
            }
        }
        if (mListener != null) {
            mListener.onFilter(config.index, config.selected);
        }
        for (OptionFilterButton button : buttons) {
            // Buttons are matched by the index of the config held in their tag. Only in
            // single-select does the matched button stay highlighted; all others are cleared.
            if (((OptionFilterConfig)button.getTag()).index.intValue() == config.index.intValue()) {
                button.setSelectValue(config.selected);
                if (mode == Mode.SINGLE_SELECT) {
                    button.setSelected(true);
                }else{
                    button.setSelected(false);
                }
            } else {
                button.setSelected(false);
            }
        }

    }

    public Map<Integer, String> getParameters() {
        return params;
    }

    public interface OnFilterListener {
        void onFilter(int index, int selected);
    }

    public enum Mode {
        MULTI_SELECT,
        SINGLE_SELECT
    }
}
