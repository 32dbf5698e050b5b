package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * An item was picked on a screen opened to pick one; the room that asked for it shares it.
 */
public class SelectItemEvent {
    /**
     * The picked chat item, passed by reference to the room that asked for it.
     */
    public Chat item;

    public SelectItemEvent(Chat item) {
        this.item = item;
    }
}
