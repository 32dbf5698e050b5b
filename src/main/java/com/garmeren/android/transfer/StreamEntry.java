package com.garmeren.android.transfer;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A file waiting in the upload queue: the post it belongs to (queueId), its key in the bucket,
 * the local path, the cache age flag (maxAge 1 for files that change, such as live playlists) and
 * the time it was queued or last tried.
 */
public class StreamEntry extends Model {
    /**
     * These column names are those of the stored table; renaming one strands rows already queued.
     */
    @Column(name = "queueid")
    public Long queueId;

    @Column(name = "key")
    public String key;

    @Column(name = "bucket")
    public String bucket;

    @Column(name = "path")
    public String path;

    @Column(name = "maxage")
    public Integer maxAge;

    @Column(name = "time")
    public Long time;

    /**
     * ActiveAndroid builds loaded rows through this no-argument constructor.
     */
    public StreamEntry() {
    }

    public StreamEntry(Long queueId, String key, String bucket, String path, Integer maxAge, Long time) {
        this.queueId = queueId;
        this.key = key;
        this.bucket = bucket;
        this.path = path;
        this.maxAge = maxAge;
        this.time = time;
    }
}
