package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * One cached answer: the request's key (its parameters) and how long it stays fresh. The items of
 * the answer hang on it through Relation rows.
 */
public class Cache extends Model {
    @Column(name = "key")
    public String key;

    @Column(name = "createtime")
    public Long createTime;

    @Column(name = "expiredtime")
    public Long expiredTime;
}
