package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * Links one cached Item to the Cache (answer) it belongs to, in a section of that answer. item is
 * the Item while the link is being saved; it is not stored.
 */
public class Relation extends Model {
    /**
     * cacheId and itemId name the linked Cache and Item.
     */
    @Column(name = "cacheid")
    public Long cacheId;

    @Column(name = "itemid")
    public Long itemId;

    @Column(name = "section")
    public String section;

    public transient Item item;
}
