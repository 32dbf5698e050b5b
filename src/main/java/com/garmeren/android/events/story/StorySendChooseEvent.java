package com.garmeren.android.events.story;

import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * Targets picked on the send page: at most one story event and any number of friends (their
 * room Likes).
 */
public class StorySendChooseEvent {
    /**
     * Null when no story event was picked; friends may also be empty.
     */
    public Event storyEvent;
    public List<Like> friends = new ArrayList<>();
}
