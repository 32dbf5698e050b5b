package com.garmeren.android.events;

/**
 * VoicePlayService recognized the text spoken in a voice file.
 */
public class SpeechRecognizeEvent {
    /**
     * Names the voice file, so listeners can match the text to its row.
     */
    public String filename;
    public String text;

    public SpeechRecognizeEvent(String filename, String text) {
        this.filename = filename;
        this.text = text;
    }
}
