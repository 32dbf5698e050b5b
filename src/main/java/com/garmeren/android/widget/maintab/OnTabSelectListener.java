package com.garmeren.android.widget.maintab;

/**
 * Taps on the tabs of MainTabLayout: position counts the tabs without the centre button, data is
 * the tab's data.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position, Object data);

    /**
     * Takes the same position and data as onTabSelect.
     */
    void onTabReselect(int position, Object data);
}
