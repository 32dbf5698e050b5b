package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A presigned URL (sign) made for a stored file (url: its key), and when it was made.
 */
public class SignedURL extends Model {
    @Column(name = "url")
    public String url;

    @Column(name = "sign")
    public String sign;

    /**
     * Time the sign was made. The no-argument constructor leaves it and the other fields null.
     */
    @Column(name = "time")
    public Long time;

    /**
     * ActiveAndroid loads rows through this empty constructor, so it must stay.
     */
    public SignedURL() {
    }

    public SignedURL(String url, String sign, Long time) {
        this.url = url;
        this.sign = sign;
        this.time = time;
    }
}
