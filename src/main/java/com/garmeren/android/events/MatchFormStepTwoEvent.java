package com.garmeren.android.events;

/**
 * Match form, step two done: start time, project, earnings and the price, as typed.
 */
public class MatchFormStepTwoEvent {
    public String time;
    public String project;
    public String earn;
    public String cash;

    /**
     * Four strings in the order time, project, earn, cash; a swap still compiles silently.
     */
    public MatchFormStepTwoEvent(String time, String project, String earn, String cash) {
        this.time = time;
        this.project = project;
        this.earn = earn;
        this.cash = cash;
    }
}
