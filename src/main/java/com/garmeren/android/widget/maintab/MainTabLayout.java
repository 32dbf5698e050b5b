package com.garmeren.android.widget.maintab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom tab bar of the main screen: one tab (icon and title) per channel, and a centre
 * action button (posting or autoplay) where the entity list has its action entry. Tab positions
 * count the channel tabs only.
 */
public class MainTabLayout extends LinearLayout {

    /**
     * A tap on the centre action button.
     */
    public interface OnTapListener {
        void onTap();
    }

    /**
     * tabEntities and tabViews stay in step: index i of each is channel tab i. The action button
     * is in neither.
     */
    private final List<CustomTabEntity> tabEntities = new ArrayList<>();
    private final List<View> tabViews = new ArrayList<>();
    private ImageView actionView;
    /**
     * An index among the channel tabs only. It is kept across setTabData() while still in range.
     */
    private int currentTab;
    private OnTabSelectListener tabSelectListener;
    private OnTapListener tapListener;

    /**
     * These are in dp. They apply as tabs are built, so a change shows from the next setTabData().
     */
    private int iconWidth = 20;
    private int iconHeight = 20;
    private int indicatorColor = Color.WHITE;
    private int indicatorHeight;
    private int textSelectColor = Color.WHITE;
    private int textUnselectColor = Color.GRAY;
    private int textSize = 10;
    private boolean showText = true;
    private int tipBackgroundColor = Color.RED;
    private boolean tipIsRadiusHalfHeight;
    private int tipStrokeColor = Color.WHITE;
    private int tipStrokeWidth;

    public MainTabLayout(Context context) {
        this(context, null);
    }

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Builds the bar from the entities in order; action is the entity of the centre button (also
     * in the list), or null when there is none.
     */
    public void setTabData(TabEntity action, List<CustomTabEntity> entities) {
        // The bar is rebuilt from scratch: old views, and their click listeners with them, are
        // dropped.
        removeAllViews();
        tabEntities.clear();
        tabViews.clear();
        actionView = null;
        for (CustomTabEntity entity : entities) {
            // An entity counts as the action button if it says so or is the given action. If
            // several match, setActionIcon() reaches only the last one.
            if (entity.isAction() || entity == action) {
                addActionButton(entity);
            } else {
                addTab(entity);
            }
        }
        // The selected tab is kept if it still exists after the rebuild; otherwise the first tab
        // is selected.
        if (currentTab >= tabViews.size()) {
            currentTab = 0;
        }
        updateTabs();
    }

    private void addTab(final CustomTabEntity entity) {
        // The position is the count of channel tabs before this one, so an action button before it
        // doesn't shift it.
        final int position = tabEntities.size();
        tabEntities.add(entity);
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(entity.getTabIcon());
        // Icon first, title second: updateTabs() reads the children in this order.
        tab.addView(icon, new LayoutParams(dp(iconWidth), dp(iconHeight)));
        TextView title = new TextView(getContext());
        title.setText(entity.getTabTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap only selects the tab.
                if (tabSelectListener == null) {
                    setCurrentTab(position);
                    return;
                }
                // Tapping the selected tab only reports a reselect. A new tab is selected before
                // the listener hears, so getCurrentTab() already returns it.
                if (position == currentTab) {
                    tabSelectListener.onTabReselect(position, entity.getTabData());
                } else {
                    setCurrentTab(position);
                    tabSelectListener.onTabSelect(position, entity.getTabData());
                }
            }
        });
        tabViews.add(tab);
        // Width 0 with weight 1 splits the bar evenly among tabs and action button. Example: 4
        // tabs and a button on 1080 px get 216 px each.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void addActionButton(CustomTabEntity entity) {
        actionView = new ImageView(getContext());
        actionView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // An icon of 0 leaves the button without an image.
        if (entity.getTabIcon() != 0) {
            actionView.setImageResource(entity.getTabIcon());
        }
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
            }
        });
        addView(actionView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void updateTabs() {
        for (int i = 0; i < tabViews.size(); i++) {
            LinearLayout tab = (LinearLayout) tabViews.get(i);
            boolean selected = i == currentTab;
            ImageView icon = (ImageView) tab.getChildAt(0);
            TextView title = (TextView) tab.getChildAt(1);
            int color = selected ? textSelectColor : textUnselectColor;
            // SRC_IN paints the icon's opaque pixels in the colour and keeps its shape.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            title.setTextColor(color);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            title.setVisibility(showText ? VISIBLE : GONE);
            tab.setSelected(selected);
        }
    }

    private int dp(float value) {
        // The value is rounded to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5, so
        // 53.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int position) {
        // Negative positions are ignored, and so are positions past the last tab. With no tabs
        // yet, any non-negative position is kept; setTabData() falls back to 0 if it is out of
        // range.
        if (position < 0 || (position >= tabViews.size() && !tabViews.isEmpty())) {
            return;
        }
        currentTab = position;
        updateTabs();
    }

    /**
     * The number of channel tabs.
     */
    public int getTabCount() {
        return tabViews.size();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        tabSelectListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    /**
     * This has no effect until setTabData() has built an action button.
     */
    public void setActionIcon(int res) {
        if (actionView != null) {
            actionView.setImageResource(res);
        }
    }

    public void setIconWidth(int dp) {
        iconWidth = dp;
    }

    public void setIconHeight(int dp) {
        iconHeight = dp;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    public void setIndicatorHeight(int dp) {
        indicatorHeight = dp;
    }

    public void setTextSelectColor(int color) {
        textSelectColor = color;
        updateTabs();
    }

    public void setTextUnselectColor(int color) {
        textUnselectColor = color;
        updateTabs();
    }

    /**
     * The size is in sp.
     */
    public void setTextsize(int sp) {
        textSize = sp;
        updateTabs();
    }

    public void setShowText(boolean show) {
        showText = show;
        updateTabs();
    }

    public void setTipBackgroundColor(int color) {
        tipBackgroundColor = color;
    }

    public void setTipIsRadiusHalfHeight(boolean halfHeight) {
        tipIsRadiusHalfHeight = halfHeight;
    }

    public void setTipStrokeColor(int color) {
        tipStrokeColor = color;
    }

    public void setTipStrokeWidth(int width) {
        tipStrokeWidth = width;
    }
}
