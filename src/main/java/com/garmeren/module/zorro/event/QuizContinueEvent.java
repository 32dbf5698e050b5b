package com.garmeren.module.zorro.event;

import com.garmeren.android.model.Chat;

/**
 * Ends a quiz round: status 2 gave up or failed, 3 finished; chat is the card it ended on and
 * coins the points gained so far.
 */
public class QuizContinueEvent {
    /**
     * QuizContainerFragment treats every status but 3 as an early ending.
     */
    public int status;
    public Chat chat;
    public int coins;

    public QuizContinueEvent(int status, Chat chat, int coins) {
        this.status = status;
        this.chat = chat;
        this.coins = coins;
    }
}
