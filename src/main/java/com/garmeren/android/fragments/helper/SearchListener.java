package com.garmeren.android.fragments.helper;

/**
 * Told each time the text of a channel's action bar search box changes.
 */
public interface SearchListener {
    void searchTextChanged(String text);
}
