package com.garmeren.android.view.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cobefriends.CobeRankListHolder;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tiles of the home lists: a channel's posts, channels and rooms come from the backend into
 * the channel's list (EventTimelineActivity, as goEvent opens it), each in the tile its channel's
 * Style asks for, showing its title; a tap opens it (the item's player or page, the channel, the
 * room).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

    private Chat post(long channelId, String title, String extraInfo, int type) throws Exception {
        final AtomicReference<Chat> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", "about " + title));
        params.add(new NameValue("type", type));
        params.add(new NameValue("pageurl", "http://localhost:1/videos/" + title.hashCode() + ".mp4"));
        params.add(new NameValue("extrainfo", extraInfo));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                made.set(chat);
            }
        });
        TimelineBackend.await(() -> made.get() != null);
        return made.get();
    }

    /** Puts a channel into another, as the channel menus do (":+id"). */
    private void link(long into, long channelId) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        EventProxy.getInstance().command(into, ":+" + channelId, null, null, new CommandCallback() {
            @Override
            public void callback() {
                assertEquals(1, ret);
                done.set(true);
            }
        });
        TimelineBackend.await(done::get);
    }

    private Like room(long channelId, String title) throws Exception {
        final AtomicReference<Like> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        LikeProxy.getInstance().likeApi(channelId, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                made.set(like);
            }
        });
        TimelineBackend.await(() -> made.get() != null);
        return made.get();
    }

    /** Opens the channel's list and waits for the entry titled so; returns its laid-out tile. */
    private BaseViewHolder<?> tile(EventTimelineActivity[] opened, Event channel, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        EventTimelineActivity activity = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        opened[0] = activity;
        final RecyclerView[] list = new RecyclerView[1];
        final int[] at = {-1};
        TimelineBackend.await(() -> {
            list[0] = activity.findViewById(R.id.list_view);
            if (list[0] == null || !(list[0].getAdapter() instanceof MainListAdapter)) {
                return false;
            }
            List<Entry> shows = ((MainListAdapter) list[0].getAdapter()).shows;
            for (int i = 0; i < shows.size(); i++) {
                if (title.equals(shows.get(i).getTitle())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list[0].layout(0, 0, 1080, 8000);
        list[0].scrollToPosition(at[0]);
        list[0].layout(0, 0, 1080, 8000);
        RecyclerView.ViewHolder holder = list[0].findViewHolderForAdapterPosition(at[0]);
        assertNotNull("no tile for " + title, holder);
        return (BaseViewHolder<?>) holder;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view of the tile that takes the tap: the tile, or else its first part that does. */
    private static View tapTarget(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View target = tapTarget(((ViewGroup) view).getChildAt(i));
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    /** Taps the tile (a second tap would be a double tap) and returns what it opened. */
    private static Intent tap(EventTimelineActivity activity, View tile) {
        View target = tapTarget(tile);
        assertNotNull("nothing to tap", target);
        target.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertChatTile(String style, Class<?> tileClass, Class<?> opens) throws Exception {
        Event channel = backend.channel("Style " + style, "#Style=" + style);
        String title = "Post in style " + style;
        post(channel.ID, title, null, 1);
        EventTimelineActivity[] activity = new EventTimelineActivity[1];
        BaseViewHolder<?> tile = tile(activity, channel, title);
        assertEquals("style " + style, tileClass, tile.getClass());
        // Each tile shows the post by its title, its text or (the picture tiles) its author.
        assertTrue("style " + style + " shows its post", shows(tile.itemView, "about " + title)
                || shows(tile.itemView, title) || shows(tile.itemView, "Ann Lee"));
        Intent opened = tap(activity[0], tile.itemView);
        assertNotNull("style " + style + " opens its post", opened);
        assertEquals("style " + style, opens.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void postTilesOfEveryStyleShowThePostAndOpenIt() throws Exception {
        Class<?> player = com.garmeren.android.activities.HLSPlayerActivity.class;
        assertChatTile("0", ChatNormalHolder.class, player);
        assertChatTile("1", ChatSquareHolder.class, player);
        assertChatTile("2", ChatSimpleHolder.class, player);
        assertChatTile("3", ChatSimpleNormalHolder.class, player);
        assertChatTile("4", ChatVerticalHolder.class, player);
        assertChatTile("10", ChatRedHolder.class, player);
        assertChatTile("11", ChatBriefHolder.class, player);
        assertChatTile("14", ChatRichHolder.class, player);
        assertChatTile("15", ChatYkItem2Holder.class, player);
        assertChatTile("17", ChatYkItem3Holder.class, player);
        assertChatTile("18", ChatYkItem4Holder.class, player);
        assertChatTile("19", ChatYkItem5Holder.class, player);
        assertChatTile("33", MatchReserveHolder.class, player);
        assertChatTile("34", MatchReplayHolder.class, player);
    }

    @Test
    public void postsOfTheirOwnKindGetTheirTile() throws Exception {
        Event channel = backend.channel("Mixed", "");
        post(channel.ID, "An app", null, 40);
        post(channel.ID, "A video room", "#trID=room-7", 26);
        EventTimelineActivity[] activity = new EventTimelineActivity[1];

        BaseViewHolder<?> app = tile(activity, channel, "An app");
        assertEquals(APPSHolder.class, app.getClass());
        assertTrue(shows(app.itemView, "An app"));

        BaseViewHolder<?> twilio = tile(activity, channel, "A video room");
        assertEquals(ChatTwilioHolder.class, twilio.getClass());
        Intent opened = tap(activity[0], twilio.itemView);
        assertEquals(TwilioRoomActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** A ranking menu (Style 47) heads its first three channels; with fewer it lists them as they are. */
    @Test
    public void aRankingMenuOfOneChannelShowsIt() throws Exception {
        Event ranking = backend.channel("Ranking", "#Style=47");
        link(ranking.ID, backend.channel("Only entry", "").ID);
        BaseViewHolder<?> tile = tile(new EventTimelineActivity[1], ranking, "Only entry");
        assertEquals(CobeRankListHolder.class, tile.getClass());
    }

    @Test
    public void channelAndRoomTilesOpenTheChannelOrRoom() throws Exception {
        String[][] styles = {{"", "EventViewHolder"}, {"6", "EventPeopleHolder"}, {"8", "EventAdminHolder"},
                {"12", "EventLawyerHolder"}, {"13", "EventExpertHolder"}, {"46", "EventProfileHolder"}};
        for (String[] style : styles) {
            Event menu = backend.channel("Menu " + style[0], style[0].isEmpty() ? "" : "#Style=" + style[0]);
            Event inner = backend.channel("Inner " + style[0], "");
            link(menu.ID, inner.ID);
            EventTimelineActivity[] activity = new EventTimelineActivity[1];
            BaseViewHolder<?> tile = tile(activity, menu, "Inner " + style[0]);
            assertEquals(style[1], tile.getClass().getSimpleName());
            // A profile tile shows whose it is.
            assertTrue(style[1], shows(tile.itemView, "Inner " + style[0]) || shows(tile.itemView, "Ann Lee"));
            Intent opened = tap(activity[0], tile.itemView);
            assertEquals(style[1], EventTimelineActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(style[1], (long) inner.ID, opened.getLongExtra("eventId", 0));
        }

        Event rooms = backend.channel("Rooms", "#Style=46");
        Like room = room(rooms.ID, "Corner room");
        EventTimelineActivity[] activity = new EventTimelineActivity[1];
        BaseViewHolder<?> tile = tile(activity, rooms, "Corner room");
        assertEquals(RoomHorizotalHolder.class, tile.getClass());
        Intent opened = tap(activity[0], tile.itemView);
        assertEquals(RoomActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.toUri(0).contains(String.valueOf(room.ID)));
    }
}
