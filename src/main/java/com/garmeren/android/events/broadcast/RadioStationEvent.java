/*
 * Pairs a playing flag with a nullable boxed Long id, both in writable public fields.
 */
package com.garmeren.android.events.broadcast;

public class RadioStationEvent {
    public boolean isPlaying;
    public Long flowingID;

    public RadioStationEvent(boolean isPlaying, Long fowingId) {
        this.isPlaying = isPlaying;
        this.flowingID = fowingId;
    }
}
