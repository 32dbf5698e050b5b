package com.garmeren.android.events.zorro;

/**
 * Posted by a card holder once a vote or answer went through: the chat answered, the 1-based
 * option chosen, whether it was the right answer and the chosen option's text (null for photos).
 */
public class MoveToNextEvent {
    public long chatId;
    /**
     * 1-based: the first option is 1, so subtract 1 for a list index.
     */
    public int selectLocation;
    public boolean correctAnswer;
    /**
     * Null when the options are photos.
     */
    public String answer;

    public MoveToNextEvent(long chatId, int selectLocation, boolean correctAnswer, String answer) {
        this.chatId = chatId;
        this.selectLocation = selectLocation;
        this.correctAnswer = correctAnswer;
        this.answer = answer;
    }
}
