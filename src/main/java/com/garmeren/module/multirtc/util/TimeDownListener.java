package com.garmeren.module.multirtc.util;

/**
 * Told by TimeDownUtils when its countdown reaches zero.
 */
public interface TimeDownListener {
    void timeDownEnd();
}
