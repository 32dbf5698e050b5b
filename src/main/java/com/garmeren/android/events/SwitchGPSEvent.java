package com.garmeren.android.events;

/**
 * The broadcaster turned showing the broadcast's place on (isOn) or off.
 */
public class SwitchGPSEvent {
    /**
     * true shows the place, false hides it; no location data travels.
     */
    public boolean isOn;

    public SwitchGPSEvent(boolean isOn) {
        this.isOn = isOn;
    }
}
