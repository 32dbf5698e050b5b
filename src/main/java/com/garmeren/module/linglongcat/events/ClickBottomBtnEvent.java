package com.garmeren.module.linglongcat.events;

/**
 * A tap on a bottom tab: sequence is the tab index (0 the home tab, where the fish swim).
 */
public class ClickBottomBtnEvent {
    public int sequence;

    public ClickBottomBtnEvent(int sequence) {
        this.sequence = sequence;
    }
}
