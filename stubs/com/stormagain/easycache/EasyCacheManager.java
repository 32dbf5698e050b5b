// Stand-in for EasyCache's com.stormagain.easycache.EasyCacheManager: hands out the CacheProxy that
// implements the app's cache interfaces.
package com.stormagain.easycache;

public final class EasyCacheManager {
    private static final EasyCacheManager INSTANCE = new EasyCacheManager();
    private final CacheProxy mCacheProxy = new CacheProxy();

    private EasyCacheManager() {
    }

    public static EasyCacheManager getInstance() {
        return INSTANCE;
    }

    public CacheProxy getCacheProxy() {
        return mCacheProxy;
    }
}
