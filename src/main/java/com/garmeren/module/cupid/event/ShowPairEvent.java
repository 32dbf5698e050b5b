package com.garmeren.module.cupid.event;

/**
 * A quiz between two users is done: sum questions, correctNumber answered alike; the pair screen
 * shows the result.
 */
public class ShowPairEvent {
    public int sum;
    /**
     * For example, 7 with sum 10 means 7 of 10 questions were answered alike.
     */
    public int correctNumber;
    public Long activeUserId;
    public Long accessedUserId;
    public Long channelId;

    public ShowPairEvent(int sum, int correctNumber, Long activeUserId, Long accessedUserId, Long channelId) {
        this.sum = sum;
        this.correctNumber = correctNumber;
        this.activeUserId = activeUserId;
        this.accessedUserId = accessedUserId;
        this.channelId = channelId;
    }
}
