package com.garmeren.android.ccdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import router.FakeRouter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sharing the phone as a CCDN node from a channel's bottom bar ("setCCDN://"): on wifi the
 * router maps a port to the phone (UPnP), the phone serves the channel's videos from its own
 * web server, tells the channel it is a node, and closing removes the mapping again.
 */
@RunWith(RobolectricTestRunner.class)
public class CCDNServiceTest {
    private MediaSupport media;
    private FakeRouter router;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("nod@example.com", "Nod", "Node");
        router = new FakeRouter();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        router.stop();
        media.stop();
    }

    @Test
    public void shareThePhoneAsANodeThenStop() throws Exception {
        // a video in the channel, kept on S3
        HttpURLConnection put = (HttpURLConnection) new URL(media.backend.url("/s3/media/flash/clip.mp4")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        OutputStream body = put.getOutputStream();
        body.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        body.close();
        assertEquals(200, put.getResponseCode());
        final Event channel = media.channel("Clips", "#btAct1=setCCDN://");
        Chat clip = media.post(channel.ID, "title", "Clip", "type", 14, "pageurl", media.backend.url("/s3/media/flash/clip.mp4"));

        final TextView ccdnButton = sharingButton(channel);

        // on: the router maps a port to the phone and the node serves the channel's video
        ccdnButton.performClick();
        media.await(() -> "Off".contentEquals(ccdnButton.getText()) && router.mappings.size() == 1);
        assertEquals(1, AppConfiguration.get().ccdnStat);
        String port = router.mappings.get(0)[0];
        assertEquals(AppConfiguration.get().APP + "_ccdn", router.mappings.get(0)[2]);
        String video = "http://localhost:" + port + "/flash/" + AppConfiguration.get().GID + "/" + clip.ID + ".mp4";
        media.await(() -> {
            try {
                return media.read(video).length() == 8;
            } catch (AssertionError | Exception e) {
                return false;
            }
        });

        // the channel is told (in the background) that this phone is a node
        media.await(() -> !nodeNotes(channel.ID).isEmpty());
        List<Comment> notes = nodeNotes(channel.ID);
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).Message.endsWith("shared ccdn Node"));

        // off: the mapping goes away
        ccdnButton.performClick();
        media.await(() -> "On".contentEquals(ccdnButton.getText()) && router.mappings.isEmpty());
        assertEquals(0, AppConfiguration.get().ccdnStat);
    }

    @Test
    public void sharingAgainAfterStoppingServesTheNodeAgain() throws Exception {
        final Event channel = media.channel("Clips", "#btAct1=setCCDN://");
        final TextView ccdnButton = sharingButton(channel);

        // on, off, and on again in the same service
        ccdnButton.performClick();
        media.await(() -> "Off".contentEquals(ccdnButton.getText()) && router.mappings.size() == 1);
        ccdnButton.performClick();
        media.await(() -> "On".contentEquals(ccdnButton.getText()) && router.mappings.isEmpty());
        ccdnButton.performClick();
        media.await(() -> "Off".contentEquals(ccdnButton.getText()) && router.mappings.size() == 1);

        // the node's page is there again at the mapped port
        String root = "http://localhost:" + router.mappings.get(0)[0] + "/";
        media.await(() -> {
            try {
                return "GARMEREN CCDN SERVICE".equals(media.read(root));
            } catch (AssertionError | Exception e) {
                return false;
            }
        });
    }

    /** Opens the channel's screen: its sharing button, once it shows "On". */
    private TextView sharingButton(Event channel) throws Exception {
        media.bindable(CCDNService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        final EventTimelineActivity screen = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        final TextView ccdnButton = (TextView) screen.findViewById(R.id.bottom_btn_1);
        media.await(() -> ccdnButton != null && ccdnButton.isShown() && "On".contentEquals(ccdnButton.getText()));
        return ccdnButton;
    }

    /** The channel's notes from nodes (comments of type 1, subtype 90). */
    private List<Comment> nodeNotes(long channelId) throws Exception {
        final AtomicReference<List<Comment>> comments = new AtomicReference<>();
        CommentProxy.getInstance().getList(channelId, channelId, 1, 90, null, true, 20, 0, new CommentListCallback() {
            @Override
            public void callback(List<Comment> list) {
                comments.set(list);
            }
        });
        media.await(() -> comments.get() != null);
        return comments.get();
    }
}
