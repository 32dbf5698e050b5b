package com.garmeren.android.transfer;

/**
 * Result of one upload: id is the upload's entry id, local the file sent, remote its key.
 */
public interface TransferUploadListener {
    void onSuccess(Long id, String local, String remote);

    /**
     * Only the id comes back on failure; the local path and remote key are not given.
     */
    void onFailure(Long id);
}
