package com.garmeren.android;

/**
 * A screen part that can bring a channel to the front: activate answers YES when it shows (or
 * now shows) the channel with this id, NO when it has none.
 */
public interface ActivationFragment {
    enum Result {
        YES, NO
    }

    /**
     * YES only when, on return, this fragment shows the channel with this id.
     */
    Result activate(Long id);
}
