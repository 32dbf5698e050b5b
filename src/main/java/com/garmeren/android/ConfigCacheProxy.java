package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;

/**
 * The store of the storage settings, made by EasyCache: cacheTransferConfig keeps the settings,
 * loadTransferConfig gives back the ones kept (null when none).
 */
public interface ConfigCacheProxy {
    /**
     * Null when nothing has been kept yet; callers must check before use.
     */
    TransferConfig loadTransferConfig();

    void cacheTransferConfig(TransferConfig transferConfig);
}
