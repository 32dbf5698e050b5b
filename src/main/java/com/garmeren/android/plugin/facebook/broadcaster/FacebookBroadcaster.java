package com.garmeren.android.plugin.facebook.broadcaster;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.broadcast.BroadcasterProcessCallback;
import com.garmeren.android.common.broadcast.ThirdPartBroadcaster;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.utils.CLog;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Streams a broadcast to Facebook Live: signs in with the Facebook plug-in (whose extra value is
 * the access token), makes a live video on the user's timeline through the Graph API, hands its
 * RTMP address and key to the broadcaster, and ends it on complete.
 */
public class FacebookBroadcaster implements ThirdPartBroadcaster {

    private static final String TAG = "FacebookBroadcaster";
    /**
     * The Graph API version is fixed in this base for every request.
     */
    static final String GRAPH = "https://graph.facebook.com/v3.2/";

    private final OkHttpClient client = new OkHttpClient();
    private BroadcasterProcessCallback mCallback;
    private String accessToken;
    private String videoId;

    @Override
    public LoginProxy init(final Activity activity, BroadcasterProcessCallback callback) {
        mCallback = callback;
        LoginProxy loginProxy = new LoginProxy();
        loginProxy.authorize(PluginManager.PLUGIN_FACEBOOK, activity, new LoginCallback() {
            @Override
            public void onSuccess(int type, String account, String name, String image, String extra) {
                // The Facebook sign-in's extra value is the access token. work and complete use
                // it, so they must follow shouldCreate.
                accessToken = extra;
                mCallback.shouldCreate();
            }

            @Override
            public void onError(final String error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return loginProxy;
    }

    @Override
    public void work(final String title) {
        // The network calls run off the caller's thread, so every callback comes from this worker
        // thread.
        new Thread() {
            @Override
            public void run() {
                mCallback.statusMessage("Creating a live video on Facebook");
                try {
                    // LIVE_NOW makes the video live at once. A null title is sent as empty.
                    JSONObject live = post("me/live_videos", new FormBody.Builder()
                            .add("title", title == null ? "" : title)
                            .add("status", "LIVE_NOW")
                            .add("access_token", accessToken).build());
                    // videoId is kept even if stream_url is missing, so complete can still end
                    // that video.
                    videoId = live.optString("id");
                    String streamUrl = live.optString("stream_url");
                    if (TextUtils.isEmpty(videoId) || TextUtils.isEmpty(streamUrl)) {
                        mCallback.statusMessage("Creating the live video failed");
                        return;
                    }
                    // The stream URL is the RTMP server followed by the stream key.
                    int split = streamUrl.lastIndexOf('/') + 1;
                    mCallback.createSuccess(streamUrl.substring(0, split), streamUrl.substring(split), getReplayUrl());
                    mCallback.statusMessage("");
                } catch (Exception e) {
                    CLog.e(TAG, "create: " + e.getMessage());
                    mCallback.statusMessage("Creating the live video failed");
                }
            }
        }.start();
    }

    /**
     * Error answers are parsed like any other; a body that is not JSON throws to the caller. The
     * response is closed after its body is read.
     */
    private JSONObject post(String path, FormBody body) throws Exception {
        Request request = new Request.Builder().url(GRAPH + path).post(body).build();
        Response response = client.newCall(request).execute();
        try {
            return new JSONObject(response.body().string());
        } finally {
            response.close();
        }
    }

    @Override
    public void complete() {
        // Nothing to end when work never got a video id.
        if (TextUtils.isEmpty(videoId)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Posting end_live_video to the video's own node ends the broadcast. A failure
                    // is only logged.
                    post(videoId, new FormBody.Builder().add("end_live_video", "true").add("access_token", accessToken).build());
                } catch (Exception e) {
                    CLog.e(TAG, "end: " + e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public String getReplayUrl() {
        // Built from videoId as it stands, so before work sets it the address ends in "null".
        return "https://www.facebook.com/" + videoId;
    }
}
