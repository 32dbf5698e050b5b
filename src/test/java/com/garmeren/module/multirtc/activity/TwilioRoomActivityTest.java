package com.garmeren.module.multirtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.IrcClient;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.module.multirtc.service.RTCPopWindowService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's video room: its owner opens it (announced in the channel), members already there
 * and members coming later get tiles, a member leaving frees the tile, and the room floats over
 * other apps from its small-window button.
 */
@RunWith(RobolectricTestRunner.class)
public class TwilioRoomActivityTest {
    private MediaSupport media;
    private final List<IrcClient> guests = new ArrayList<>();
    private ActivityController<TwilioRoomActivity> roomScreen;

    @Before
    public void setUp() {
        media = MediaSupport.start();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        if (roomScreen != null) {
            roomScreen.pause().stop().destroy();
        }
        for (IrcClient guest : guests) {
            guest.close();
        }
        media.signOutAndStop();
    }

    private static List<String> members(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).findViewById(R.id.user_camera_view).getTag();
            if (list.getChildAt(i).findViewById(R.id.rl_user_view).getVisibility() == View.VISIBLE && tag != null) {
                names.add(tag.toString());
            }
        }
        return names;
    }

    @Test
    public void openTheRoomMembersComeAndGoAndItFloats() throws Exception {
        User early = media.signUp("eve@example.com", "Eve", "Early");
        User later = media.signUp("leo@example.com", "Leo", "Late");
        User me = media.signUp("olga@example.com", "Olga", "Owner");
        Event channel = media.channel("Studio", "");
        String ircRoom = "#TR" + channel.ID + "-" + me.ID;
        IrcClient eve = IrcClient.of(early.ID);
        guests.add(eve);
        eve.send("JOIN " + ircRoom);
        eve.await("JOIN");

        media.connectChat();
        Activity host = Robolectric.setupActivity(Activity.class);
        TwilioRoomActivity.goActivity(host, channel);
        roomScreen = Robolectric.buildActivity(TwilioRoomActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        final TwilioRoomActivity room = roomScreen.get();
        final RecyclerView list = (RecyclerView) room.findViewById(R.id.list_view);

        // the room is announced in the channel for the others to join
        media.await(() -> {
            for (Chat chat : media.chatsIn(channel.ID)) {
                if (chat.Type == 26 && (channel.ID + "-" + me.ID).equals(chat.getExtraInfo("trID"))) {
                    return true;
                }
            }
            return false;
        });

        // Eve was there first: she tells the newcomer so
        media.await(() -> eve.saw("JOIN", "A" + me.ID + "t"));
        eve.send("PRIVMSG " + ircRoom + " :{\"Type\":26,\"SubType\":2,\"Message\":\"" + early.ID + "\"}");
        media.await(() -> members(list).contains(String.valueOf(early.ID)) && members(list).contains(String.valueOf(me.ID)));

        // someone coming later is told who is here
        IrcClient late = IrcClient.of(later.ID);
        guests.add(late);
        late.send("JOIN " + ircRoom);
        media.await(() -> members(list).contains(String.valueOf(later.ID)) && late.saw("PRIVMSG " + ircRoom, "\"Message\":\"" + me.ID + "\""));

        // Eve leaves: her tile is freed
        eve.send("PART " + ircRoom);
        media.await(() -> !members(list).contains(String.valueOf(early.ID)));
        assertEquals(2, members(list).size());

        // the room floats over other apps; a tap on it brings the room back
        media.bindable(RTCPopWindowService.class);
        room.findViewById(R.id.popup_btn).performClick();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        final ShadowWindowManagerImpl windows = Shadow.extract(wm);
        media.await(() -> windows.getViews().size() > 0);
        View floating = windows.getViews().get(windows.getViews().size() - 1);
        ((android.view.ViewGroup) floating).getChildAt(0).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TwilioRoomActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(room.findViewById(R.id.popup_btn).isShown());
    }

    @Test
    public void theRoomFloatsAgainAfterTheUserCameBack() throws Exception {
        media.signUp("olga@example.com", "Olga", "Owner");
        Event channel = media.channel("Studio", "");
        media.connectChat();
        Activity host = Robolectric.setupActivity(Activity.class);
        TwilioRoomActivity.goActivity(host, channel);
        roomScreen = Robolectric.buildActivity(TwilioRoomActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        final TwilioRoomActivity room = roomScreen.get();
        media.bindable(RTCPopWindowService.class);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        final ShadowWindowManagerImpl windows = Shadow.extract(wm);

        room.findViewById(R.id.popup_btn).performClick();
        media.await(() -> floating(windows) != null);
        // back to the room from the recent apps, not through the floating window: it goes away
        roomScreen.pause().resume();
        media.await(() -> floating(windows) == null);
        // and floats again
        room.findViewById(R.id.popup_btn).performClick();
        media.await(() -> floating(windows) != null);
    }

    private static View floating(ShadowWindowManagerImpl windows) {
        for (View view : windows.getViews()) {
            if (view instanceof FloatLayoutWindow) {
                return view;
            }
        }
        return null;
    }
}
