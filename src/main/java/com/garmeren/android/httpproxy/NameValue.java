package com.garmeren.android.httpproxy;

import java.util.ArrayList;
import java.util.List;

/**
 * One request parameter (or one option of a list): a name and any value, sent as its toString().
 */
public class NameValue {
    public String name;
    /**
     * Any object, null included.
     */
    public Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A new mutable list every time; callers and proxies append to it.
     */
    public static List<NameValue> list() {
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        // A null value prints as "null"; for example, cid with no chat gives "cid=null".
        return name + "=" + value;
    }
}
