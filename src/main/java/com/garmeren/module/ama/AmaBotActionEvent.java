package com.garmeren.module.ama;

/**
 * An AMA bot bar action on the open question: 0 recall, 1 reject, 2 close.
 */
public class AmaBotActionEvent {
    /**
     * The meaning of 0, 1 and 2 is given above. Other values have none.
     */
    public int action;

    public AmaBotActionEvent(int action) {
        this.action = action;
    }
}
