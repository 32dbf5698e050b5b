// Stand-in for the kickflip fork's io.kickflip.sdk.event.UploadProgressEvent: the upload state of a
// broadcast's chat (progress text, null once the upload is over).
package io.kickflip.sdk.event;

import com.garmeren.android.model.Chat;

public class UploadProgressEvent {
    public Chat chat;
    public String progress;

    public UploadProgressEvent(Chat chat, String progress) {
        this.chat = chat;
        this.progress = progress;
    }
}
