package com.garmeren.android.fragments;

/**
 * A channel fragment with ad slots that its container can show or hide.
 */
public interface ADSViewController {
    /**
     * false hides every ad slot; true shows them again.
     */
    void setAdsVisible(boolean visible);
}
