package com.garmeren.module.zorro.event;

import java.util.List;

/**
 * A filled-in photo poll or quiz, handed to the host to show its preview: the four photo slots
 * (null where empty) and the 1-based slot of the answer.
 */
public class PhotoPreviewFragmentEvent {
    public int fragmentFlag;
    /**
     * Counts from 1: 1 is the first of imagePathList's four slots.
     */
    public int answerLocation;
    public String question;
    public String description;
    /**
     * Four entries in slot order, null where no photo was picked.
     */
    public List<String> imagePathList;

    public PhotoPreviewFragmentEvent(int fragmentFlag, int answerLocation, String question, String description,
                                     List<String> imagePathList) {
        this.fragmentFlag = fragmentFlag;
        this.answerLocation = answerLocation;
        this.question = question;
        this.description = description;
        this.imagePathList = imagePathList;
    }
}
