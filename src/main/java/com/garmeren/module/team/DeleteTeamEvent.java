package com.garmeren.module.team;

import com.garmeren.android.model.Event;

/**
 * A team was deleted or left; the drawer reloads its teams and goes back home.
 */
public class DeleteTeamEvent {
    public Event team;

    /**
     * Keeps the given team as is; a null team is not rejected here.
     */
    public DeleteTeamEvent(Event team) {
        this.team = team;
    }
}
