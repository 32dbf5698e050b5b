package com.garmeren.module.zorro.event;

/**
 * A filled-in text poll or quiz, handed to the host to show its preview.
 */
public class TextPreviewFragmentEvent {
    public int fragmentFlag;
    public String question;
    public String description;
    public String option1;
    public String option2;
    public String option3;
    public String option4;
    /**
     * Held as text, unlike the 1-based slot number of PhotoPreviewFragmentEvent.
     */
    public String answer;

    public TextPreviewFragmentEvent(int fragmentFlag, String question, String description, String option1,
                                    String option2, String option3, String option4, String answer) {
        this.fragmentFlag = fragmentFlag;
        this.question = question;
        this.description = description;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.answer = answer;
    }
}
