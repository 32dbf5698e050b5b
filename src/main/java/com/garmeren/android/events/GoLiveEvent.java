package com.garmeren.android.events;

/**
 * Go live on an entry already made by the pre-roll picker: chatId is the entry, prerollpos the
 * position (s) where the pre-roll ends and the live part begins.
 */
public class GoLiveEvent {
    public Long chatId;
    /**
     * Seconds into the recording, boxed. It may be null, so check it before unboxing.
     */
    public Integer prerollpos;

    public GoLiveEvent(Long chatId, Integer prerollpos) {
        this.chatId = chatId;
        this.prerollpos = prerollpos;
    }
}
