package com.garmeren.module.wepro.event;

/**
 * Marker event: a part of the wepro profile was saved, the profile views reload.
 */
public class WeprofileNeedRefreshEvent {
    /**
     * Carries no data; receivers reload the whole profile.
     */
    public WeprofileNeedRefreshEvent() {
    }
}
