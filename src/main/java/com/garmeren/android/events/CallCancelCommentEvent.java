/*
 * Has no fields, so only its type carries meaning.
 */
package com.garmeren.android.events;

public class CallCancelCommentEvent {
    public CallCancelCommentEvent() {
    }
}
