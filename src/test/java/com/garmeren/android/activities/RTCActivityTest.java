package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.service.RTCService;
import com.garmeren.android.testutil.IrcClient;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A video call in a room: the call screen invites the other member through the room's IRC
 * channel, the other's answer connects it (the RTC core is the stand-in), and hanging up tells
 * the other and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCActivityTest {
    private MediaSupport media;
    private IrcClient peer;

    @Before
    public void setUp() {
        media = MediaSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // peer is still null if the test failed before connecting.
        if (peer != null) {
            peer.close();
        }
        media.signOutAndStop();
    }

    @Test
    public void callAnswerAndHangUp() throws Exception {
        User callee = media.signUp("cal@example.com", "Cal", "Callee");
        User me = media.signUp("kim@example.com", "Kim", "Caller");
        Event channel = media.channel("Friends", "");
        Like room = media.room(channel.ID, callee.ID);
        // The smaller ID comes first, so both members name the same channel. IDs 7 and 3 give
        // "#3v7".
        final String ircRoom = "#" + Math.min(me.ID, callee.ID) + "v" + Math.max(me.ID, callee.ID);
        peer = IrcClient.of(callee.ID);
        peer.send("JOIN " + ircRoom);
        // The other member must be in the channel before the call sends its invitation.
        peer.await("JOIN");

        // The chat must be connected and RTCService bindable before the call screen starts.
        media.connectChat();
        media.bindable(RTCService.class);
        Activity host = Robolectric.setupActivity(Activity.class);
        RTCActivity.call(host, null, channel.ID, 22, room.ID, callee.ID, me.ID);
        final RTCActivity screen = Robolectric.buildActivity(RTCActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The caller's screen has no accept button.
        assertEquals(View.GONE, screen.findViewById(R.id.accept_btn).getVisibility());

        // the invitation (a video call, subtype 1) reaches the other member
        media.await(() -> peer.saw("PRIVMSG " + ircRoom, "\"Type\":22", "\"SubType\":1"));

        // the other answers: the call connects
        peer.send("PRIVMSG " + ircRoom + " :{\"ID\":1,\"Type\":22,\"SubType\":2,\"AccountID\":" + callee.ID + "}");
        // SubType 2 from the other member is the answer. The state then shows the accept text.
        media.await(() -> screen.getString(R.string.accept).equals(((TextView) screen.findViewById(R.id.state_view)).getText().toString()));

        // hanging up tells the other and closes the call
        screen.findViewById(R.id.hangup_btn).performClick();
        // Hanging up finishes at once. SubType 3 is sent to the other member afterwards.
        assertTrue(screen.isFinishing());
        media.await(() -> peer.saw("PRIVMSG " + ircRoom, "\"Type\":22", "\"SubType\":3"));
    }
}
