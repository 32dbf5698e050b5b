package com.garmeren.android.utils;

import java.util.Iterator;
import java.util.List;

/**
 * List helpers.
 */
public class Lists {

    public interface Filter<T> {
        boolean keep(T item);
    }

    /**
     * Removes from the list (in place) every item the filter does not keep.
     */
    public static <T> void filter(List<T> list, Filter<T> filter) {
        if (list == null) {
            return;
        }
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            if (!filter.keep(it.next())) {
                // Removing through the iterator, not the list, avoids a
                // ConcurrentModificationException while walking it.
                it.remove();
            }
        }
    }
}
