package com.garmeren.android.service;

import static com.garmeren.android.testutil.MediaSupport.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.irc.IRCConnection;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.IrcClient;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;

/**
 * Live chat over IRC (ngircd on this machine): the live screen joins the broadcast's channel
 * through IMService and IRCConnection, shows what others say there, and says its own things
 * (its arrival, a like) there.
 */
@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {
    private MediaSupport media;
    private IrcClient viewer;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.startLive("hal@example.com", "Hal", "Host");
    }

    @After
    public void tearDown() throws Exception {
        if (viewer != null) {
            viewer.close();
        }
        media.signOutAndStop();
    }

    @Test
    public void liveChatGoesBothWaysOverIrc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Event channel = media.channel("Tonight", "");
        Chat live = media.post(channel.ID, "title", "Live from the harbour", "type", 14,
                "pageurl", media.backend.url("/s3/media/flash/1/9-.m3u8"));
        String room = "#CYBLIVE" + live.ID;
        viewer = IrcClient.of(999);
        viewer.send("JOIN " + room);
        viewer.await("JOIN");

        Activity host = Robolectric.setupActivity(Activity.class);
        HLSPlayerActivity.play(host, channel.ID, live.ID, null, 0, 0L);
        Intent started = shadowOf(host).getNextStartedActivity();
        final HLSPlayerActivity screen = Robolectric.buildActivity(HLSPlayerActivity.class, started).setup().get();

        // the app's user comes into the channel and tells the room it is there
        final String nick = "A" + AppConfiguration.get().ACCOUNT_ID + "t";
        media.await(() -> viewer.saw(nick, "JOIN", room) && viewer.saw(nick, "PRIVMSG " + room, "\"CommentType\":62"));

        // what the viewer says on IRC shows on the live screen
        viewer.send("PRIVMSG " + room + " :{\"ID\":5001,\"CommentType\":1,\"AccountID\":999,"
                + "\"m_FirstName\":\"Vic\",\"Message\":\"hello from the quay\"}");
        media.await(() -> shows(screen.getWindow().getDecorView(), "hello from the quay"));

        // a long message comes in numbered parts ("id|count|index|part") and shows whole
        String whole = "{\"ID\":5002,\"CommentType\":1,\"AccountID\":999,\"m_FirstName\":\"Vic\",\"Message\":\"two parts make one\"}";
        viewer.send("PRIVMSG " + room + " :5002|2|1|" + whole.substring(40));
        viewer.send("PRIVMSG " + room + " :5002|2|0|" + whole.substring(0, 40));
        media.await(() -> shows(screen.getWindow().getDecorView(), "two parts make one"));

        // a like on the live screen reaches the viewer on IRC
        screen.findViewById(R.id.like_view).performClick();
        media.await(() -> viewer.saw(nick, "PRIVMSG " + room, "\"CommentType\":2"));
        assertTrue(viewer.saw("PRIVMSG " + room));
    }

    @Test
    public void liveChatComesBackWhenItsConnectionDrops() throws Exception {
        Event channel = media.channel("Late show", "");
        Chat live = media.post(channel.ID, "title", "Still on air", "type", 14,
                "pageurl", media.backend.url("/s3/media/flash/1/7-.m3u8"));
        final String room = "#CYBLIVE" + live.ID;
        viewer = IrcClient.of(999);
        viewer.send("JOIN " + room);
        viewer.await("JOIN");

        Activity host = Robolectric.setupActivity(Activity.class);
        HLSPlayerActivity.play(host, channel.ID, live.ID, null, 0, 0L);
        final HLSPlayerActivity screen = Robolectric.buildActivity(HLSPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final String nick = "A" + AppConfiguration.get().ACCOUNT_ID + "t";
        media.await(() -> viewer.saw(nick, "JOIN", room));

        // the network drops the chat's connection to the IRC server
        Object conn = field(IMService.class, "mIRCConn").get(media.service(IMService.class));
        ((Socket) field(IRCConnection.class, "socket").get(conn)).close();
        media.await(() -> viewer.saw(nick, "QUIT"));

        // the chat connects again and is back in the room: what the viewer says there shows
        media.await(() -> viewer.seen.stream().filter(line -> line.contains(nick) && line.contains(" JOIN ") && line.contains(room)).count() == 2);
        viewer.send("PRIVMSG " + room + " :{\"ID\":5003,\"CommentType\":1,\"AccountID\":999,"
                + "\"m_FirstName\":\"Vic\",\"Message\":\"still listening\"}");
        media.await(() -> shows(screen.getWindow().getDecorView(), "still listening"));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void aViewerAsksTheHostToCallInOverIrc() throws Exception {
        // Hal goes live allowing call-ins; Vic watches on the phone
        Event channel = media.channel("Phone-in", "");
        Chat live = media.post(channel.ID, "title", "Call the show", "type", 14, "extrainfo", "#allowcallin=1 #callaccountid=0",
                "pageurl", media.backend.url("/s3/media/flash/1/8-.m3u8"));
        String room = "#CYBLIVE" + live.ID;
        viewer = IrcClient.of(media.user.ID);
        viewer.send("JOIN " + room);
        viewer.await("JOIN");
        media.signUp("vic@example.com", "Vic", "Viewer");
        ShadowSettings.setCanDrawOverlays(true);

        Activity host = Robolectric.setupActivity(Activity.class);
        HLSPlayerActivity.play(host, channel.ID, live.ID, null, 0, 0L);
        final HLSPlayerActivity screen = Robolectric.buildActivity(HLSPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final View call = screen.findViewById(R.id.switch_call_btn);
        // the live's overlay is bound to the entry (its host's card)
        media.await(() -> call.isShown() && shows(screen.getWindow().getDecorView(), "Hal"));

        // the call button asks the host on the room's channel
        call.performClick();
        media.await(() -> viewer.saw("PRIVMSG " + room, "\"CommentType\":56", "Apply Call"));

        // asking again at once is held back
        call.performClick();
        media.await(() -> "Please wait for a moment.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
