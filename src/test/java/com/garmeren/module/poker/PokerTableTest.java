package com.garmeren.module.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The poker table as the app opens it: "botAdd://" creates a game room in the
 * backend and waits for a player; a room's train tile plays hands against the app's player.
 */
@RunWith(RobolectricTestRunner.class)
public class PokerTableTest {

    private static ContainerActivity open(Intent intent) {
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void botAddCreatesTheGameRoomAndWaitsForAPlayer() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("host@example.com", "Hal", "Host");
            Event channel = backend.channel("Poker night", "");
            FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            ActivityHelper.executeActionCommand(from, channel, "botAdd://" + channel.ID + "?blind=5&money=500");
            Intent next = shadowOf(from).getNextStartedActivity();
            assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());

            ContainerActivity table = open(next);
            assertEquals("5", ((EditText) table.findViewById(R.id.blind_edit)).getText().toString());
            ((EditText) table.findViewById(R.id.game_title_edit)).setText("Friday table");
            table.findViewById(R.id.create_btn).performClick();
            final TextView status = (TextView) table.findViewById(R.id.game_status);
            TimelineBackend.await(() -> "Waiting for a player".contentEquals(status.getText()));

            // the room is listed in the channel, as its tiles will show it
            final AtomicReference<Like> listed = new AtomicReference<>();
            EventProxy.getInstance().command(channel.ID, ":", null, null, true, new CommandCallback() {
                @Override
                public void callback() {
                    for (Like like : likes) {
                        if ("Friday table".equals(like.Title)) {
                            listed.set(like);
                        }
                    }
                }
            });
            TimelineBackend.await(() -> listed.get() != null);
            assertEquals(Like.SUBTYPE_POKER, (int) listed.get().SubType);
            assertEquals(5, (int) listed.get().CashPoints);
            assertTrue(listed.get().ExtraInfo.contains("#money=500"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aTrainingHandIsPlayedToItsResult() {
        Like room = new Like();
        room.ID = 77L;
        room.FollowingID = 1001L;
        room.Title = "Practice";
        room.CashPoints = 10;
        room.SubType = Like.SUBTYPE_POKER;
        room.ExtraInfo = "#pokerIrcHostId=host #money=1000";
        Intent intent = new Intent(Robolectric.setupActivity(FragmentActivity.class), ContainerActivity.class);
        intent.putExtras(CreatePokerGameFragment.roomBundle(room, CreatePokerGameFragment.MODE_TRAIN));
        ContainerActivity table = open(intent);

        TextView status = (TextView) table.findViewById(R.id.game_status);
        Button check = (Button) table.findViewById(R.id.check_btn);
        Button call = (Button) table.findViewById(R.id.call_btn);
        assertTrue(call.isEnabled());
        assertEquals("Your turn: 10 to call", status.getText().toString());
        // call the blind, then check every street until the hand is decided
        for (int move = 0; move < 10 && (check.isEnabled() || call.isEnabled()); move++) {
            (call.isEnabled() ? call : check).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String result = status.getText().toString();
        assertTrue(result, result.equals("You win") || result.equals("You lose"));
    }

    @Test
    public void aWatchedRoomIsRebuiltWhenTheSystemRecreatesIt() {
        Like room = new Like();
        room.ID = 78L;
        room.FollowingID = 1001L;
        room.SubType = Like.SUBTYPE_POKER;
        room.ExtraInfo = "#pokerIrcHostId=host #opponentIrcId=guest";
        Intent intent = new Intent(Robolectric.setupActivity(FragmentActivity.class), ContainerActivity.class);
        intent.putExtras(CreatePokerGameFragment.roomBundle(room, CreatePokerGameFragment.MODE_WATCH));
        ActivityController<ContainerActivity> table = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        table.recreate(); // e.g. the phone turned
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(table.get().findViewById(R.id.out_btn) != null);
    }
}
