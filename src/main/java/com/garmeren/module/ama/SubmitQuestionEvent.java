package com.garmeren.module.ama;

/**
 * The visitor asked the profile owner a question.
 */
public class SubmitQuestionEvent {
    /**
     * Sent as the message of the question. A priced profile charges first.
     */
    public String question;

    public SubmitQuestionEvent(String question) {
        this.question = question;
    }
}
