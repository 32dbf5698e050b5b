package com.garmeren.module.zodiac;

/**
 * A breed finished with the child childId; an open ZodiacBreedStatusFragment shows it.
 */
public class ZodiacBreedStatusEvent {
    /**
     * Boxed, so it may hold null; the constructor keeps whatever it is given.
     */
    public Long childId;

    public ZodiacBreedStatusEvent(Long childId) {
        this.childId = childId;
    }
}
