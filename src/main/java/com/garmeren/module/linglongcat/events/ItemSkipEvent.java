package com.garmeren.module.linglongcat.events;

import com.garmeren.android.model.Chat;

/**
 * Asks the linglongcat home to push a screen over the current tab: flag 1 the item of entry,
 * flag 2 the wallet of the current tab's channel.
 */
public class ItemSkipEvent {
    public int flag;
    public Chat entry;

    public ItemSkipEvent(int flag, Chat entry) {
        this.flag = flag;
        this.entry = entry;
    }
}
