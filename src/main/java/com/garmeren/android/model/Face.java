package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * The picture URL of a user (id) as last looked up, and when.
 */
public class Face extends Model {
    @Column(name = "id")
    public Long id;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public Long time;

    /**
     * ActiveAndroid builds loaded rows through the no-argument constructor.
     */
    public Face() {
    }

    public Face(Long id, String url, Long time) {
        this.id = id;
        this.url = url;
        this.time = time;
    }

    @Override
    public Long getID() {
        return id;
    }
}
