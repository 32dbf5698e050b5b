package com.garmeren.android.fragments;

/**
 * A fragment listing chats; autoplay asks it for the ids of the chats it shows.
 */
public interface ChatIdsFragment {
    /**
     * Autoplay calls this to learn which chats the fragment shows right now.
     */
    long[] getChatDataIds();
}
