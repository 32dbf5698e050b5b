/*
 * Holds upload storage settings for a China and a US region, choosing between them by the
 * isInChina flag or an explicit isCN argument. One shared instance lives in CacheStub. get() fills
 * it lazily from a ConfigCacheProxy created through EasyCacheManager, parseInitData overwrites
 * fields from JSON, and save() writes the CacheStub instance back through that proxy. Both get()
 * and save() call loadCacheProxy first because the proxy must exist before either call.
 */
package com.garmeren.android.transfer;

import com.garmeren.android.CacheStub;
import com.garmeren.android.ConfigCacheProxy;
import com.garmeren.android.utils.CodeUtil;
import com.stormagain.easycache.EasyCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferConfig {

    /**
     * Defaults to false, so every no-argument getter returns the US field until this is set.
     */
    public Boolean isInChina = false;

    public String cdn;
    public String cnS3Domain;
    public Integer cnS3Region;
    public String cnS3Access;
    private String cnS3Secret;
    public String cnS3UsCdn;
    public String cnS3CnCdn;

    public String usS3Domain;
    public Integer usS3Region;
    public String usS3Access;
    private String usS3Secret;
    public String usS3UsCdn;
    public String usS3CnCdn;

    public String profileDomain;

    public String getS3Domain() {
        return isInChina ? cnS3Domain : usS3Domain;
    }

    public String getProfileDomain() {
        return profileDomain;
    }

    public String getS3Bucket() {
        String s3Domain = getS3Domain();
        // Cuts from the character before the first "s3": "photos.s3.amazonaws.com" has "s3" at
        // index 7, so substring(0, 6) gives "photos". A domain starting with "s3" gives an end
        // index of -1, and substring throws.
        if (s3Domain.contains("s3")) {
            return s3Domain.substring(0, s3Domain.indexOf("s3") - 1);
        } else {
            return s3Domain;
        }
    }

    public String getTrueS3Bucket() {
        return getS3Domain();
    }

    public String getS3Bucket(boolean isCN) {
        String s3Domain = isCN ? cnS3Domain : usS3Domain;
        if (s3Domain.contains("s3")) {
            return s3Domain.substring(0, s3Domain.indexOf("s3") - 1);
        } else {
            return s3Domain;
        }
    }

    public Integer getS3Region() {
        return isInChina ? cnS3Region : usS3Region;
    }

    public String getAccessKey() {
        return isInChina ? cnS3Access : usS3Access;
    }

    public String getAccessKey(boolean isCN) {
        return isCN ? cnS3Access : usS3Access;
    }

    /**
     * The stored secret is never returned as stored; it always passes through
     * CodeUtil.decodeS3Secret.
     */
    public String getSecretKey() {
        return CodeUtil.decodeS3Secret(isInChina ? cnS3Secret : usS3Secret);
    }

    public String getSecretKey(boolean isCN) {
        return CodeUtil.decodeS3Secret(isCN ? cnS3Secret : usS3Secret);
    }

    /**
     * The outer choice follows isInChina and the inner one follows isCN, so isInChina true with
     * isCN false gives usS3CnCdn.
     */
    public String getCdn(boolean isCN) {
        if (isInChina) {
            return isCN ? cnS3CnCdn : usS3CnCdn;
        } else {
            return isCN ? cnS3UsCdn : usS3UsCdn;
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls load from the cache once.
     */
    public static synchronized TransferConfig get() {
        if (CacheStub.getInstance().getTransferConfig() == null) {
            loadCacheProxy();
            CacheStub.getInstance().setTransferConfig(CacheStub.getInstance().getConfigCacheProxy().loadTransferConfig());
        }
        // When nothing was cached, a default instance is stored so later calls return that same
        // object.
        if (CacheStub.getInstance().getTransferConfig() == null) {
            CacheStub.getInstance().setTransferConfig(new TransferConfig());
        }
        return CacheStub.getInstance().getTransferConfig();
    }

    /**
     * Persists the instance held in CacheStub, which is not necessarily the object that triggered
     * the call.
     */
    public static void save() {
        loadCacheProxy();
        CacheStub.getInstance().getConfigCacheProxy().cacheTransferConfig(CacheStub.getInstance().getTransferConfig());
    }

    private static synchronized void loadCacheProxy() {
        if (CacheStub.getInstance().getConfigCacheProxy() == null) {
            CacheStub.getInstance().setConfigCacheProxy(EasyCacheManager.getInstance().getCacheProxy().create(ConfigCacheProxy.class));
        }
    }

    /**
     * Only keys present in the JSON overwrite fields, and missing keys keep their current values.
     * A non-integer region makes getInt throw after earlier fields were already assigned.
     */
    public void parseInitData(String initDate) throws JSONException {
        JSONObject json = new JSONObject(initDate);
        if (json.has("cdn"))
            this.cdn = json.getString("cdn");
        // cn
        if (json.has("cnS3Domain"))
            this.cnS3Domain = json.getString("cnS3Domain");
        if (json.has("cnS3Region"))
            this.cnS3Region = json.getInt("cnS3Region");
        if (json.has("cnS3Access"))
            this.cnS3Access = json.getString("cnS3Access");
        if (json.has("cnS3Secret"))
            this.cnS3Secret = json.getString("cnS3Secret");
        if (json.has("cnS3UsCdn"))
            this.cnS3UsCdn = json.getString("cnS3UsCdn");
        if (json.has("cnS3CnCdn"))
            this.cnS3CnCdn = json.getString("cnS3CnCdn");
        // us
        if (json.has("usS3Domain"))
            this.usS3Domain = json.getString("usS3Domain");
        if (json.has("usS3Region"))
            this.usS3Region = json.getInt("usS3Region");
        if (json.has("usS3Access"))
            this.usS3Access = json.getString("usS3Access");
        if (json.has("usS3Secret"))
            this.usS3Secret = json.getString("usS3Secret");
        if (json.has("usS3UsCdn"))
            this.usS3UsCdn = json.getString("usS3UsCdn");
        if (json.has("usS3CnCdn"))
            this.usS3CnCdn = json.getString("usS3CnCdn");

        if (json.has("profileDomain"))
            this.profileDomain = json.getString("profileDomain");
        // The parsed values are persisted only when this object is the CacheStub instance, as it
        // is when reached through get().
        TransferConfig.save();

    }
}
