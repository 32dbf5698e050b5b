package com.garmeren.android.model;

import android.view.View;

/**
 * A row of a list that is not a server entry (a header, a footer, a menu...): it has no id, time,
 * owner or text; the list's adapter picks its view by its class, and contentView is the view the
 * screen made for it, when it makes one.
 */
public class ExtraObject extends Entry {
    public View contentView;

    /**
     * The value -1 marks a row that is not a server entry.
     */
    @Override
    public int getItemType() {
        return -1;
    }

    /**
     * Every entry field is null here, so code that reads an Entry must allow null.
     */
    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Long getTime() {
        return null;
    }

    @Override
    public Long getTakenTime() {
        return null;
    }

    @Override
    public Long getFollowingId() {
        return null;
    }

    @Override
    public Long getAccountId() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getAccountName() {
        return null;
    }

    @Override
    public Double getLat() {
        return null;
    }

    @Override
    public Double getLng() {
        return null;
    }
}
