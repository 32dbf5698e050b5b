package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;

/**
 * Holds, for the whole process, the storage settings in use and the store they are kept in.
 */
public class CacheStub {
    private static CacheStub instance;

    private TransferConfig transferConfig;
    private ConfigCacheProxy configCacheProxy;

    /**
     * The holder is made on first call. Both values stay null until set, so readers must check;
     * only this method is synchronized.
     */
    public static synchronized CacheStub getInstance() {
        if (instance == null) {
            instance = new CacheStub();
        }
        return instance;
    }

    public TransferConfig getTransferConfig() {
        return transferConfig;
    }

    public void setTransferConfig(TransferConfig transferConfig) {
        this.transferConfig = transferConfig;
    }

    public ConfigCacheProxy getConfigCacheProxy() {
        return configCacheProxy;
    }

    public void setConfigCacheProxy(ConfigCacheProxy configCacheProxy) {
        this.configCacheProxy = configCacheProxy;
    }
}
