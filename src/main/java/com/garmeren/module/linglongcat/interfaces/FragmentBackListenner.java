package com.garmeren.module.linglongcat.interfaces;

/**
 * A fragment that takes over the host activity's back press (see MainActivity.setBackListener).
 */
public interface FragmentBackListenner {

    void onbackForward();
}
