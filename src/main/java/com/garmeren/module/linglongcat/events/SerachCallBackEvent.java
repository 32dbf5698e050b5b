package com.garmeren.module.linglongcat.events;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

/**
 * A search from an item's search option bar: its keyword and the option parameters.
 */
public class SerachCallBackEvent {
    public String keyword;
    public List<NameValue> paras;

    public SerachCallBackEvent(String keyword, List<NameValue> paras) {
        this.keyword = keyword;
        this.paras = paras;
    }
}
