package com.garmeren.android.fragments.helper;

/**
 * Told when a channel's action bar pulldown opens (true) or closes (false).
 */
public interface PulldownListener {
    void showPulldown(boolean pulldown);
}
