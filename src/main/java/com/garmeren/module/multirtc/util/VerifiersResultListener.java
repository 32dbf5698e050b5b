package com.garmeren.module.multirtc.util;

/**
 * Result of the pass code asked by VerifiersDialog.
 */
public interface VerifiersResultListener {
    /**
     * The pass code was accepted.
     */
    void success();

    /**
     * The pass code was not accepted.
     */
    void error();
}
