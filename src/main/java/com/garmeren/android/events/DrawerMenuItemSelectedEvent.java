package com.garmeren.android.events;

import com.garmeren.android.model.Event;

/**
 * A team (channel) was picked in a menu; from says which menu: the left drawer (LTMENU) or the
 * top bar's menu (MTMENU). A null event means the home row.
 */
public class DrawerMenuItemSelectedEvent {
    public enum From {
        LTMENU, MTMENU
    }

    public From from;
    /**
     * Null stands for the home row, not for a missing pick; check it before use.
     */
    public Event event;

    public DrawerMenuItemSelectedEvent(From from, Event event) {
        this.from = from;
        this.event = event;
    }
}
