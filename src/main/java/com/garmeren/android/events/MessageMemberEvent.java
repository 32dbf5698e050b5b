/*
 * Holds one names string, set by the constructor, in a public field.
 */
package com.garmeren.android.events;

public class MessageMemberEvent {
    public String names;

    public MessageMemberEvent(String names) {
        this.names = names;
    }
}
