package com.garmeren.android.widget.optionfilter;

/**
 * One filter of an OptionFilterBar: its slot (index), the transferinfo key it came from, the
 * texts of its choices, the values sent for them (when they differ from the choice number) and
 * the choice now selected.
 */
public class OptionFilterConfig {
    public Integer index;
    public String key;
    public String[] texts;
    public String[] values;
    /**
     * An index into texts (and into values when they are given); a new config starts at the first
     * choice.
     */
    public int selected = 0;
}
