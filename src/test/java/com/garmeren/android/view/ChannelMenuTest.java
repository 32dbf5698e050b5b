package com.garmeren.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.team.DeleteTeamEvent;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The channel menu (EventMenuPopup, the menu button of a channel's list): recommend posts a link
 * to the channel into the recommends channel (listed by Find on the user's profile), forward into
 * a channel the user picks, edit saves the channel's new name and delete removes it; each reaches
 * the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelMenuTest {

    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

    private EventTimelineActivity openMenu(Event channel) throws Exception {
        backend.post(channel.ID, "A post", "in " + channel.DeviceName);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        EventTimelineActivity activity = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        // The channel has loaded once its post is listed.
        TimelineBackend.await(() -> !shown(activity).isEmpty());
        activity.findViewById(R.id.option_menu_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The chats the screen's list shows. */
    private static List<Chat> shown(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        List<Chat> chats = new ArrayList<>();
        if (list != null && list.getAdapter() instanceof MainListAdapter) {
            ((MainListAdapter) list.getAdapter()).list.stream().filter(e -> e instanceof Chat).forEach(e -> chats.add((Chat) e));
        }
        return chats;
    }

    /** Taps the option with this text in the list dialog on top. */
    private static void choose(FragmentActivity activity, String text) throws Exception {
        TimelineBackend.await(() -> activity.getSupportFragmentManager().findFragmentByTag("optionlist") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("optionlist");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListAdapter options = dialog.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            if (text.equals(String.valueOf(options.getItem(i)))) {
                dialog.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private List<Chat> chatsOf(long channelId) throws Exception {
        final AtomicReference<List<Chat>> listed = new AtomicReference<>();
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                listed.set(new ArrayList<>(chats));
            }
        });
        TimelineBackend.await(() -> listed.get() != null);
        return listed.get();
    }

    private Event eventOf(long id) throws Exception {
        final AtomicReference<Event[]> found = new AtomicReference<>();
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                found.set(new Event[]{ret == 1 ? event : null});
            }
        });
        TimelineBackend.await(() -> found.get() != null);
        return found.get()[0];
    }

    private static void assertLinksTo(List<Chat> chats, Event channel) {
        assertEquals(1, chats.size());
        assertEquals(11, (int) chats.get(0).Type);
        assertEquals(1, (int) chats.get(0).SubType);
        assertEquals(channel.ID, chats.get(0).ReferenceID);
        assertEquals(channel.DeviceName, chats.get(0).Title);
    }

    /** Recommend (the shipped recommends channel) says done; Find on Ann's profile head lists the link for Bob. */
    @Test
    public void recommendThenFindOnTheProfileListsIt() throws Exception {
        Event channel = backend.channel("Jazz", "");
        EventTimelineActivity activity = openMenu(channel);
        choose(activity, activity.getString(R.string.add_into_recommends));
        TimelineBackend.await(() -> activity.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));

        long ann = backend.user.ID;
        backend.signUp("bob@example.com", "Bob", "Stone");
        ActivityHelper.goProfile(activity, ann);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TimelineBackend.await(() -> profile.findViewById(R.id.recommond_btn) != null && profile.findViewById(R.id.recommond_btn).isShown());
        profile.findViewById(R.id.recommond_btn).performClick();
        EventTimelineActivity find = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        TimelineBackend.await(() -> !shown(find).isEmpty());
        assertLinksTo(shown(find), channel);
    }

    @Test
    public void forwardPostsALinkToTheChosenChannel() throws Exception {
        Event channel = backend.channel("Jazz", "");
        Event mine = backend.channel("Mine", "");

        // Forward: pick one of my channels on the picker the menu opens.
        EventTimelineActivity activity = openMenu(channel);
        choose(activity, activity.getString(R.string.forward));
        choose(activity, activity.getString(R.string.forward_channel));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectEventActivity.class.getName(), pick.getComponent().getClassName());
        Intent picked = new Intent().putExtra("ids", new long[]{mine.ID});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        TimelineBackend.await(() -> chatsOf(mine.ID).size() == 1);
        assertLinksTo(chatsOf(mine.ID), channel);
    }

    @Test
    public void editSavesTheChannelAndDeleteRemovesIt() throws Exception {
        Event channel = backend.channel("Old name", "");

        EventTimelineActivity activity = openMenu(channel);
        choose(activity, activity.getString(R.string.edit));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class, edit).setup().get();
        TimelineBackend.await(() -> "Old name".equals(((EditText) editor.findViewById(R.id.title_edit_box)).getText().toString()));
        ((EditText) editor.findViewById(R.id.title_edit_box)).setText("New name");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        TimelineBackend.await(() -> "New name".equals(eventOf(channel.ID).DeviceName));

        // Delete asks first; on yes the channel goes and its screen closes.
        activity.findViewById(R.id.option_menu_btn).performClick();
        choose(activity, activity.getString(R.string.delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimelineBackend.await(activity::isFinishing);
        assertNull(eventOf(channel.ID));
        assertTrue(activity.isFinishing());
    }

    /** Deleting a team from its screen also deletes its chat, stream and bot channels and tells the drawer. */
    @Test
    public void deletingATeamAlsoDeletesItsChannels() throws Exception {
        Event chat = backend.channel("Club chat", "");
        Event stream = backend.channel("Club stream", "");
        Event bot = backend.channel("Club bot", "");
        Event team = backend.channel("Rowing club", "#TeamChatId=" + chat.ID + " #TeamStreamId=" + stream.ID + " #TeamBotId=" + bot.ID, 35);
        final List<Event> removed = new ArrayList<>();
        Object drawer = new Object() {
            @Subscribe
            public void whenTeamRemoved(DeleteTeamEvent event) {
                removed.add(event.team);
            }
        };
        EventBus.getBus().register(drawer);

        EventTimelineActivity activity = openMenu(team);
        choose(activity, activity.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimelineBackend.await(activity::isFinishing);
        TimelineBackend.await(() -> eventOf(chat.ID) == null && eventOf(stream.ID) == null && eventOf(bot.ID) == null);
        assertNull(eventOf(team.ID));
        assertEquals(1, removed.size());
        assertEquals(team.ID, removed.get(0).ID);
        EventBus.getBus().unregister(drawer);
    }
}
