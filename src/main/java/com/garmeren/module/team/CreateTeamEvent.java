package com.garmeren.module.team;

import com.garmeren.android.model.Event;

/**
 * A team (channel) was created.
 */
public class CreateTeamEvent {
    /**
     * The created team; receivers read this public field directly.
     */
    public Event team;

    public CreateTeamEvent(Event team) {
        this.team = team;
    }
}
