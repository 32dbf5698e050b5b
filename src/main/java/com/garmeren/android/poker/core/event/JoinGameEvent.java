/*
 * Wraps a single Event profile object, set once through its constructor.
 */
package com.garmeren.android.poker.core.event;

import com.garmeren.android.model.Event;

/**
 * 确立对手信息
 */
public class JoinGameEvent {
    public Event profile;
    public JoinGameEvent(Event profile){
        this.profile = profile;
    }
}
