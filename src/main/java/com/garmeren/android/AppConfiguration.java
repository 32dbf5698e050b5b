package com.garmeren.android;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's settings and the signed-in state, one object for the whole process.
 *
 * The settings ship with the app in assets/app_config.json (one JSON object whose keys are the
 * field names below). The state that the app itself changes (account, profile, device ids,
 * filters, agreement flags) is written by save() to files/app_config.json and read back over the
 * shipped settings on the next start. The API, CDN, S3 and DynamoDB domains come from the shipped
 * settings only, so a test or the start points them at a backend on this machine with useBackend.
 */
public class AppConfiguration {
    private static final String TAG = "AppConfiguration";
    /**
     * Both files share a name but not a place: the asset sits in the APK and the saved copy in the
     * app's files dir, so saving never touches the shipped settings.
     */
    public static final String SETTINGS_ASSET = "app_config.json";
    public static final String SAVED_FILE = "app_config.json";

    /**
     * The fields that save() keeps; every other field comes from the shipped settings.
     */
    private static final Set<String> STATE = new HashSet<>(Arrays.asList(
            "ACCOUNT_ID", "PROFILE_ID", "GID", "UDID", "EOS_ACCOUNT_NAME", "EXPIRED_TIME",
            "endpoint", "lat", "lng", "language", "font", "termsFlag", "policyFlag", "ccdnStat",
            "cupid_college_type", "cupid_college_distance", "cupid_minSat", "cupid_maxSat",
            "accountThemeResId", "debugApi"));

    private static AppConfiguration instance;
    private static Context context;

    // where the app talks to
    public String protocol = "http://";
    public String apiDomain;
    public String apiDomainCDN;
    public String s3Endpoint;
    public String ddbEndpoint;
    /**
     * The server of the QR sign-in's service, in place of the https://auth-api.example that
     * LoginProxy names (see authUrl).
     */
    public String authApi;
    public String debugApi;
    public String cdnUdid = "0";
    public Integer cdnGid = 0;
    public String webDomain;
    public String chainDomain;
    public String cybchainapiDomain;
    public String zodiacApiDomain;
    public String zorroDomain;
    public String rtmpDomain;
    public String rtmpReplayDomain;
    public String rtmpVhost;
    public String downloadUrl;
    public String officialWebsite;
    public String terms;
    public String privacy;
    public String st_ip;
    /**
     * The storage settings (TransferConfig's fields: S3 domains, regions, CDNs, profile domain).
     */
    public JsonObject transfer;

    // the app and its signed-in state
    public String APP;
    public Long ACCOUNT_ID;
    public Long PROFILE_ID;
    public Integer GID;
    public String UDID;
    public long EXPIRED_TIME;
    public String EOS_ACCOUNT_NAME;
    public String ChainID;
    public transient String pvk;
    public String endpoint;
    public double lat;
    public double lng;
    public String offsetGeo;
    public int language;
    public float font = 1.0f;
    public boolean termsFlag;
    public boolean policyFlag;
    public int accountThemeResId;
    public transient Long isPlayingID = 0L;

    // the home screen: its fragment ("config", "default", "cupid", "linglongcat", "livegram")
    // and its channels
    public String homeFragment = "config";
    public Long homeId;
    public Long discoverId;
    public Long actionId;
    public Long activityId;
    public Long moreId;
    public Long postId;
    public Long ltMenu = 0L;
    public Long rtMenu = 0L;

    // channels and items the screens act on
    public Long adid;
    public Long adsChannel;
    public Long appCastId;
    public Long breedStatusId;
    public Long cartId;
    public Long favoriteId;
    public Long likeId;
    public Long recommendId;
    public Long reportEventId;
    public Long followerId = 0L;
    public Long followingId = 0L;
    public Long freeClaimId;
    public Integer freeClaimType = 10000;
    public Long geoId;
    public Long giftId;
    public Long myCollectionsId;
    public Long profileMeId;
    public Long profileMenuId;
    public Long profileStoryId;
    public Long tagsId;
    public Long vchatid;
    public Long verifyId;
    public Long verifiedId;
    public Long verifyingId;
    public Long walletId = 0L;
    public String postMessageId;
    public String profileChatId;
    public String profileContractId;
    public String profileFollowCotractId;
    public String profileInviteContractId;
    public String profileStoryLikeId;
    public String escrowAddress;

    // looks and switches
    public Integer homeStyle = 0;
    public Integer appProfile;
    public String postStyle;
    public int welcomeStyle;
    public String welbuttons = "";
    public String signinbuttons = "";
    public String signUp = "1";
    public int agreeEnabled;
    public int tabText = 1;
    public int topAds;
    public int midAds;
    public int bottomAds;
    public int popPlay;
    public int ERCWalletEnabled;
    public int accountBackS3;
    public int ccdnStat;
    public int preStat;
    public Double coverRatio;
    public int[] videoSize = new int[]{360, 640};
    public float bitrateWeight = 3.5f;
    public int cupid_college_type;
    public int cupid_college_distance;
    public int cupid_minSat;
    public int cupid_maxSat;

    // outside services
    public String awstopic;
    public String snsAndroidAppArn;
    public String androidKiipKey;
    public String androidKiipSecret;
    public String stripePublishKey;

    /**
     * Loads the shipped settings and the saved state; called by ApplicationContext before any
     * screen. A later call loads them again.
     */
    public static synchronized void init(Context ctx) {
        // The application context lives as long as the process, so keeping it in a static field
        // holds no screen alive.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        instance = load(context);
    }

    public static synchronized AppConfiguration get() {
        if (instance == null) {
            // Before init this falls back to the application. With neither, the settings are built
            // from no JSON and save() does nothing, since context stays null.
            if (context == null && ApplicationContext.getApplication() != null) {
                context = ApplicationContext.getApplication();
            }
            instance = load(context);
        }
        return instance;
    }

    /**
     * Writes the state fields to files/app_config.json.
     */
    public static synchronized void save() {
        if (instance == null || context == null) {
            return;
        }
        // Gson leaves out null and transient fields (pvk, isPlayingID). A state field set to null
        // is therefore dropped from the file, and its shipped value applies again on the next
        // start.
        JsonObject all = gson().toJsonTree(instance).getAsJsonObject();
        JsonObject state = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            // Keys must match the field names in STATE exactly; a field not listed there is never
            // written.
            if (STATE.contains(entry.getKey())) {
                state.add(entry.getKey(), entry.getValue());
            }
        }
        // The file is rewritten whole each time; a failed write is only logged.
        File file = new File(context.getFilesDir(), SAVED_FILE);
        if (!FileUtil.writeStringToFile(state.toString(), file, false)) {
            CLog.e(TAG, "cannot save " + file);
        }
    }

    private static AppConfiguration load(Context ctx) {
        JsonObject settings = new JsonObject();
        // Without a context both files are skipped, and every field keeps its initializer.
        if (ctx != null) {
            try {
                InputStream in = ctx.getAssets().open(SETTINGS_ASSET);
                settings = new JsonParser().parse(FileUtil.convertStreamToString(in)).getAsJsonObject();
            } catch (Exception e) {
                // Missing or bad shipped settings leave an empty object, so the start goes on with
                // the defaults.
                CLog.e(TAG, "no settings in assets/" + SETTINGS_ASSET + ": " + e);
            }
            File saved = new File(ctx.getFilesDir(), SAVED_FILE);
            if (saved.exists()) {
                try {
                    // A saved file that doesn't parse as an object is skipped whole; nothing from
                    // it applies.
                    JsonObject state = new JsonParser().parse(FileUtil.convertStreamToString(new FileInputStream(saved))).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : state.entrySet()) {
                        // Only state keys are taken from the saved file, so it can never change a
                        // domain or any other shipped setting.
                        if (STATE.contains(entry.getKey())) {
                            settings.add(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "cannot read " + saved + ": " + e);
                }
            }
        }
        // Keys with no matching field are ignored. Fields absent from the JSON keep their
        // initializers, e.g. font 1.0 and videoSize 360x640.
        AppConfiguration config = gson().fromJson(settings, AppConfiguration.class);
        // load itself never saves, so a new id lasts past this run only once something calls
        // save().
        if (TextUtils.isEmpty(config.UDID)) {
            // A device id is made once and kept with the saved state.
            config.UDID = UUID.randomUUID().toString().replace("-", "");
        }
        return config;
    }

    private static Gson gson() {
        // lat, lng and font are floating point; without this Gson throws on NaN or Infinity
        // instead of writing them.
        return new GsonBuilder().serializeSpecialFloatingPointValues().create();
    }

    public String getProtocol() {
        // An empty protocol in the settings falls back to plain http.
        return TextUtils.isEmpty(protocol) ? "http://" : protocol;
    }

    /**
     * The domain (host:port) of the app's web service; the debug domain set from the sign-in
     * screen wins while it is set.
     */
    public String getApiDomain() {
        // debugApi is saved state, so it outlives restarts and also overrides a domain set by
        // useBackend.
        if (!TextUtils.isEmpty(debugApi)) {
            return debugApi;
        }
        return apiDomain;
    }

    /**
     * Cacheable reads go to the CDN domain, which falls back to the API domain.
     */
    public String getApiDomainCDN() {
        // The debug domain overrides the CDN too. With no CDN domain set, reads go to
        // getApiDomain().
        if (!TextUtils.isEmpty(debugApi)) {
            return debugApi;
        }
        return TextUtils.isEmpty(apiDomainCDN) ? getApiDomain() : apiDomainCDN;
    }

    /**
     * CDN requests carry the shared ids of the settings rather than this device's, so that one
     * cached answer serves every device.
     */
    public String getCdnUdid() {
        return cdnUdid;
    }

    public Integer getCdnGid() {
        return cdnGid;
    }

    /**
     * A URL of the QR sign-in's service as LoginProxy names it, on the authApi server when that is
     * set.
     */
    public String authUrl(String url) {
        return TextUtils.isEmpty(authApi) ? url : url.replace("https://auth-api.example", authApi);
    }

    public void setDebugApi(String domain) {
        // An empty or null domain clears the override; the change is saved at once.
        debugApi = TextUtils.isEmpty(domain) ? null : domain.trim();
        save();
    }

    /**
     * Points the web service, its CDN, the web pages, the S3 and DynamoDB endpoints and the QR
     * sign-in's service at one server, given as "host:port" (a test or the start: the backend
     * replacement on this machine), and moves the storage domains of the settings that file URLs
     * are built from (the bucket's own domain, e.g. "media.localhost:8080", and the profile
     * pictures') to its port. Not saved.
     */
    public void useBackend(String hostPort) {
        apiDomain = hostPort;
        apiDomainCDN = hostPort;
        webDomain = hostPort;
        // These two endpoints always use http, whatever protocol says.
        s3Endpoint = "http://" + hostPort + "/s3";
        ddbEndpoint = "http://" + hostPort + "/ddb";
        authApi = "http://" + hostPort;
        // This is the port with its colon: "localhost:8080" gives ":8080". A host with no colon
        // gives "", which strips the port from the storage domains.
        String port = hostPort.contains(":") ? hostPort.substring(hostPort.lastIndexOf(':')) : "";
        TransferConfig storage = TransferConfig.get();
        if (storage.usS3Domain != null) {
            // Only a trailing colon and digits is cut, so "media.localhost:9000" becomes
            // "media.localhost:8080". Domains still null are skipped and not moved.
            storage.usS3Domain = storage.usS3Domain.replaceFirst(":\\d+$", "") + port;
        }
        if (storage.cnS3Domain != null) {
            storage.cnS3Domain = storage.cnS3Domain.replaceFirst(":\\d+$", "") + port;
        }
        if (storage.profileDomain != null) {
            storage.profileDomain = storage.profileDomain.replaceFirst(":\\d+$", "") + port;
            // The profile picture base follows the moved profile domain; it changes only when that
            // domain is set.
            FaceLoader.bucket = "http://" + storage.profileDomain + "/profile/";
        }
    }
}
