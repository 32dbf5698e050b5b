// Stand-in for the kickflip fork's io.kickflip.sdk.event.FinishBroadcastEvent: posted on the app's
// bus when a broadcast ends, with its chat when there is one.
package io.kickflip.sdk.event;

import com.garmeren.android.model.Chat;

public class FinishBroadcastEvent {
    public Chat chat;

    public FinishBroadcastEvent() {
    }

    public FinishBroadcastEvent(Chat chat) {
        this.chat = chat;
    }
}
