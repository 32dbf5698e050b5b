/*
 * Sets up a YouTube live broadcast through the YouTube Data API and drives it to the live state.
 * init checks for Google Play services and starts a login. On success, a background thread builds
 * the YouTube client for the returned account and calls shouldCreate. work must come after that.
 * On its own thread it creates a broadcast and an RTMP stream, binds them, and reports the ingest
 * address, stream key and watch URL. It then waits for the stream to become active, moves the
 * broadcast to testing, waits for testing, and switches it to live. The ids and ingest values
 * written by create are shared with the status checks, the transitions, complete and the getters.
 */
package com.garmeren.android.broadcast;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.garmeren.android.common.broadcast.BroadcasterProcessCallback;
import com.garmeren.android.common.broadcast.ThirdPartBroadcaster;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.utils.CLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YoutubeBroadcaster implements ThirdPartBroadcaster {

    private Activity mActivity;

    /**
     * Assigned only in the authorization success thread, so work and complete depend on that
     * thread having finished.
     */
    private YouTube youtube;

    /**
     * Taken from the bind response; the transitions, checkTesting and getReplayUrl all use it.
     */
    private String broadcastId;
    private String mOpenid;

    /**
     * Both values come from the stream's ingestion info in the server's response to the stream
     * insert.
     */
    private String rtmpAddress;
    private String streamKey;

    private BroadcasterProcessCallback mCallback;

    private String streamId;

    @Override
    public LoginProxy init(final Activity activity, BroadcasterProcessCallback callback) {
        // Any result other than SUCCESS, such as services missing or out of date, goes to the else
        // branch, which shows a toast and returns null instead of a LoginProxy.
        boolean isSupportGooglePlay = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
        if (isSupportGooglePlay) {
            mActivity = activity;
            mCallback = callback;

            LoginProxy loginProxy = new LoginProxy();
            loginProxy.authorize(9, mActivity, new LoginCallback() {
                @Override
                public void onSuccess(int authorize, final String openid, String nickname, String gender, String image) {

                    // The client is built on a new thread, and shouldCreate is called from that
                    // thread, so the callback must switch to the main thread before touching
                    // views.
                    new Thread() {
                        @Override
                        public void run() {
                            List<String> scopes = new ArrayList<>();
                            scopes.add("https://www.googleapis.com/auth/youtube");

                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                    mActivity, scopes);
                            // The openid returned by the login is used as the Google account name
                            // for the OAuth credential.
                            credential.setSelectedAccountName(openid);

                            // This object is used to make YouTube Data API requests.
                            youtube = new YouTube.Builder(new NetHttpTransport(),
                                    new JacksonFactory(), credential)
                                    .setApplicationName("youtube-cmdline-createbroadcast-sample").build();

                            mOpenid = openid;
                            mCallback.shouldCreate();
                        }
                    }.start();
                }

                @Override
                public void onError(String error) {
                    // On failure, only a log line and a toast are produced; shouldCreate is never
                    // called.
                    Log.e("Youtobe", "onError:================= " + error);
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            });
            return loginProxy;
        } else {
            Toast.makeText(activity, "There is no google play service installed in your device.", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    @Override
    public void work(final String title) {
       new Thread() {
           @Override
           public void run() {
               mCallback.statusMessage("Creating a stream on YouTube");
               boolean success = create(title);
               if (!success)
                   return;
               // A slash is appended to the ingest address, and the stream key is passed
               // separately. This happens before any status polling, so the encoder can begin
               // pushing the stream.
               mCallback.createSuccess(rtmpAddress + "/", streamKey, getReplayUrl());

               mCallback.statusMessage("checking the stream status is active or not");
               success = false;
               // Polls once a second until the stream reports active. A failed request counts as
               // not yet active, and the loop stops without success only when the activity is
               // destroyed.
               while (!mActivity.isDestroyed()) {
                   success = checkActive();
                   if (success)
                       break;
                   sleepInterval(1000);
               }
               if (!success)
                   return;
               // The transition to testing is sent only after the stream is active.
               success = setTesting();
               if (!success) {
                   mCallback.statusMessage("Transition status to testing failed");
                   return;
               }

               mCallback.statusMessage("checking the broadcast status is testing or not");
               success = false;
               // Polls checkTesting with no pause between requests until the broadcast reports
               // testing or the activity is destroyed.
               while (!mActivity.isDestroyed()) {
                   success = checkTesting();
                   if (success)
                       break;
               }
               if (!success)
                   return;

               // Waits one second after testing is reached before requesting live.
               sleepInterval(1000);

               mCallback.statusMessage("switch the broadcast status to live");
               success = setLive();
               if (success)
                   mCallback.statusMessage("");
               else
                   mCallback.statusMessage("Transition status to live failed");
           }

           public void sleepInterval(long interval) {
               try {
                   // An interrupt is only printed, so the polling loop carries on.
                   sleep(interval);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
           }
       }.start();
    }

    private boolean create(String title) {
        try {
            // Create a snippet with title, start time, and end time.
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle(title);
            // The start is 10000 ms ahead of now and the end 4*3600*1000 = 14,400,000 ms (four
            // hours) ahead, which fits in an int before being added to the long timestamp.
            broadcastSnippet.setScheduledStartTime(new DateTime(System.currentTimeMillis() + 10000));
            broadcastSnippet.setScheduledEndTime(new DateTime(System.currentTimeMillis() + 4*3600*1000));

            // Create a snippet with the video's privacy status.
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus("public");

            // Construct and create the video broadcast.
            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);

            try {
                // The broadcast is inserted first because its id is needed later for the bind
                // call.
                LiveBroadcast createBroadcast = youtube.liveBroadcasts().insert("snippet,status", broadcast).execute();
                String encoder = "360p";
                LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
                streamSnippet.setTitle(title + " stream");
                IngestionInfo info = new IngestionInfo();
                info.setStreamName(title);
                // The values set here are only requested; the ingest address and stream key
                // actually used are read from the response below.
                info.setIngestionAddress("rtmp://a.rtmp.youtube.com/live2");
                CdnSettings cdnSettings = new CdnSettings();
                cdnSettings.setFormat(encoder);
                cdnSettings.setIngestionType("rtmp");
                LiveStream stream = new LiveStream();
                stream.setKind("youtube#liveStream");
                stream.setSnippet(streamSnippet);
                stream.setCdn(cdnSettings);
                LiveStream streamResponse = null;

                streamResponse = youtube.liveStreams().insert("snippet,cdn", stream).execute();

                rtmpAddress = streamResponse.getCdn().getIngestionInfo().getIngestionAddress();
                streamKey = streamResponse.getCdn().getIngestionInfo().getStreamName();

                // Bind broadcast and stream.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = youtube.liveBroadcasts().bind(createBroadcast.getId(), "id,contentDetails");
                // Binding links the new stream to the broadcast. broadcastId is taken from the
                // bind response, and streamId from the stream response.
                liveBroadcastBind.setStreamId(streamResponse.getId());
                LiveBroadcast returnedBroadcast = liveBroadcastBind.execute();

                streamId = streamResponse.getId();

                broadcastId = returnedBroadcast.getId();
            } catch (EnumConstantNotPresentException e) {
                mCallback.statusMessage("Sorry Google Services is not supported on your device");
                return false;
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            mCallback.statusMessage("Creating a stream on YouTube failed");
        }
        return false;
    }

    @Override
    public String getReplayUrl() {
        // The watch URL is built from broadcastId, so it is meaningful only after create has
        // succeeded.
        return "https://www.youtube.com/watch?v=" + broadcastId;
    }

    public String getStreamAddress() {
        return rtmpAddress;
    }

    public String getStreamKey() {
        return streamKey;
    }

    /**
     * Fetches the broadcast and the stream by id and logs the first item of each. An IOException
     * is only printed.
     */
    private void showInfo() {
        try {
            LiveBroadcastListResponse broadcastListResponse  = youtube.liveBroadcasts().list("id,status").setId(broadcastId).execute();
            List<LiveBroadcast> list = broadcastListResponse.getItems();
            if (null != list && list.size() > 0) {
                LiveBroadcast broadcast = list.get(0);
                CLog.i("BroadcastInfo", broadcast.toString());
                CLog.c("Youtube - BroadcastInfo  " + broadcast.toString());
            }

            LiveStreamListResponse streamListResponse = youtube.liveStreams().list("id,cdn,status").setId(streamId).execute();
            List<LiveStream> streamList = streamListResponse.getItems();
            if (null != streamList && streamList.size() > 0) {
                LiveStream stream = streamList.get(0);
                CLog.i("StreamInfo", stream.toString());
                CLog.c("Youtube - StreamInfo  " + stream.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private boolean checkActive() {
        try {
            // A null or empty item list, any status other than active, or an IOException all
            // return false, so work polls again.
            LiveStreamListResponse streamListResponse = youtube.liveStreams().list("id,status").setId(streamId).execute();
            List<LiveStream> list = streamListResponse.getItems();
            if (null != list && list.size() > 0) {
                LiveStream stream = list.get(0);
                String streamStatus = stream.getStatus().getStreamStatus();
                if ("active".equals(streamStatus)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkTesting() {
        try {
            LiveBroadcastListResponse broadcastListResponse  = youtube.liveBroadcasts().list("id,status").setId(broadcastId).execute();
            List<LiveBroadcast> list = broadcastListResponse.getItems();
            if (null != list && list.size() > 0) {
                LiveBroadcast broadcast = list.get(0);
                // Checks the broadcast's life-cycle status, not the stream status, against
                // testing.
                String streamStatus = broadcast.getStatus().getLifeCycleStatus();
                if ("testing".equals(streamStatus)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean setTesting() {
        return transition("testing");
    }

    private boolean setLive() {
        return transition("live");
    }

    @Override
    public void complete() {
        // The complete transition runs on its own thread, and its result is ignored.
        new Thread() {
            @Override
            public void run() {
                transition("complete");
            }
        }.start();
    }

    private boolean transition(String status) {
        try {
            // The response is not inspected; success means only that no IOException was thrown.
            LiveBroadcast broadcast = youtube.liveBroadcasts().transition(status, broadcastId, "id,status").execute();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
