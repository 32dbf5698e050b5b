package com.garmeren.android.transfer;

/**
 * Result of a copy in the bucket: result 1 on success and 0 otherwise, with the bucket, the new
 * key and the error message.
 */
public interface TransferCopyListener {
    /**
     * Only result tells success from failure; message matters only when result is not 1.
     */
    void onResult(Integer result, String bucket, String key, String message);
}
