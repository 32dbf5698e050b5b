package com.garmeren.android.events;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

/**
 * Carries a new list command and its parameters for a channel whose filter is built from its
 * dynamic action url.
 */
public class DynActUrlFilterEvent {
    public String cmd;
    /**
     * Stored as passed, not copied, so later changes by the sender show through.
     */
    public List<NameValue> paras;

    public DynActUrlFilterEvent(String cmd, List<NameValue> paras) {
        this.cmd = cmd;
        this.paras = paras;
    }
}
