package com.garmeren.android.transfer;

/**
 * Progress of the upload queue: each file sent (bucket, local path, key, time queued), then how
 * many are left of the total; a failed try (the file stays queued and is tried again).
 */
public interface TransferQueueListener {
    void onSuccess(String bucket, String path, String key, Long time);

    /**
     * left counts the files still queued, out of total.
     */
    void onProgress(int left, int total);

    /**
     * Empty by default, so a listener may ignore failed tries.
     */
    default void onFailure() {
    }
}
