package com.garmeren.android.activities;

import static com.garmeren.android.testutil.MediaSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.NewFriendsFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.testutil.IrcClient;
import com.garmeren.android.testutil.MediaSupport;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The chats channel's add button (its "chatAdd://" action): scan a friend's QR code (from a
 * picture, as there is no camera here) and talk with them in the room it opens, over IRC; make a
 * group of friends; find friends by name, among the phone's contacts and among the people the
 * user may know.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomTest {
    private MediaSupport media;
    private User bob;
    private IrcClient bobChat;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        // signing in connects the chat (the rooms join their IRC channels on it); switching to
        // another account while it still connects brings it back under that account
        bob = media.signUp("bob@example.com", "Bob", "Stone");
        media.signUp("ann@example.com", "Ann", "Lee");
        media.await(() -> IMService.isConnected() && IMService.getIMID().startsWith("A" + AppConfiguration.get().ACCOUNT_ID + "t"));
    }

    @After
    public void tearDown() throws Exception {
        if (bobChat != null) {
            bobChat.close();
        }
        IMService.disconnect(RuntimeEnvironment.getApplication());
        await(() -> !IMService.isConnected());
        media.stop();
    }

    /** Opens a chats channel whose right button adds, taps it and picks the option. */
    private EventTimelineActivity addMenu(int option) throws Exception {
        Event chats = media.channel("Chats", "#rtAct=chatAdd://#rtIcon=icon_add");
        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goEvent(home, chats);
        final EventTimelineActivity channel = Robolectric.buildActivity(EventTimelineActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> channel.findViewById(R.id.top_right_btn) != null
                && channel.findViewById(R.id.top_right_btn).getVisibility() == View.VISIBLE);
        channel.findViewById(R.id.top_right_btn).performClick();
        TimelineBackend.chooseOption(channel, option);
        return channel;
    }

    private RoomActivity openedRoom(Activity from) throws Exception {
        await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && RoomActivity.class.getName().equals(next.getComponent().getClassName());
        });
        final RoomActivity room = Robolectric.buildActivity(RoomActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        await(() -> room.findViewById(R.id.message_edit_box) != null);
        return room;
    }

    /** Runs the main looper, its clock moving (the search waits for typing to pause), and the started services. */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            media.runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
    }

    private void say(RoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.message_edit_box)).setText(text);
        room.findViewById(R.id.send_btn).performClick();
    }

    /** A picture of the QR code of text, drawn as the app draws it and saved. */
    private static File savedCode(String text) throws Exception {
        return saved(EncodingUtils.createQRCode(text, 400, 400, null));
    }

    private static File saved(Bitmap code) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        FileOutputStream out = new FileOutputStream(picture);
        code.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return picture;
    }

    @Test
    public void scanAFriendsCodeAndTalk() throws Exception {
        long ann = AppConfiguration.get().ACCOUNT_ID;
        String ircRoom = "#" + Math.min(ann, bob.ID) + "v" + Math.max(ann, bob.ID);
        bobChat = IrcClient.of(bob.ID);
        bobChat.send("JOIN " + ircRoom);
        bobChat.await("JOIN");

        // Bob's code, as his QR code screen (ContainerActivity 3) draws it, saved as a picture.
        File picture = savedCode("caccount://" + bob.ID);

        RoomActivity room = openedRoom(scan(picture, "caccount://" + bob.ID));
        assertEquals("Bob Stone", title(room).replace("...", ""));

        // Ann's message is kept by the backend in the room and reaches Bob over IRC
        String nick = "A" + ann + "t";
        await(() -> bobChat.saw(nick, "JOIN", ircRoom));
        say(room, "Hello Bob");
        await(() -> bobChat.saw(nick, "PRIVMSG " + ircRoom, "Hello Bob"));
        await(() -> shows(room.findViewById(R.id.list_view), "Hello Bob"));

        // Bob's answer on IRC shows in the room
        bobChat.send("PRIVMSG " + ircRoom + " :{\"ID\":7001,\"Type\":1,\"AccountID\":" + bob.ID
                + ",\"m_FirstName\":\"Bob\",\"Message\":\"Hi Ann\"}");
        await(() -> shows(room.findViewById(R.id.list_view), "Hi Ann"));
    }

    /** Scans the picture through the chats channel's add button; the channel gets what was read, text. */
    private EventTimelineActivity scan(File picture, String text) throws Exception {
        EventTimelineActivity channel = addMenu(2);
        Intent scan = shadowOf(channel).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // no camera: the code is read from a picture picked from the album
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(PickPhotoActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("photos", new String[]{picture.getPath()}));
        assertTrue(capture.isFinishing());
        assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("result"));
        shadowOf(channel).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        return channel;
    }

    /** The plain app (no chain contracts in its settings): settings, my QR code; a friend who scans it lands in a room with the user. */
    @Test
    public void myQrCodeOpensARoomWithMe() throws Exception {
        long ann = AppConfiguration.get().ACCOUNT_ID;
        Activity home = Robolectric.setupActivity(Activity.class);
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_MORE);
        ContainerActivity more = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView menu = more.findViewById(R.id.menu_view);
        View[] row = new View[1];
        await(() -> {
            menu.measure(0, 0);
            menu.layout(0, 0, 480, 5000);
            for (int i = 0; i < menu.getChildCount(); i++) {
                row[0] = shows(menu.getChildAt(i), more.getString(R.string.my_qr_code)) ? menu.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        row[0].performClick();
        // the face for the code loads while nothing but Picasso's weak reference holds its target
        System.gc();
        await(() -> shadowOf(more).peekNextStartedActivity() != null);
        ContainerActivity code = Robolectric.buildActivity(ContainerActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
        File picture = saved(((BitmapDrawable) ((ImageView) code.findViewById(R.id.image_view)).getDrawable()).getBitmap());

        media.signUp("cy@example.com", "Cy", "Park");
        RoomActivity room = openedRoom(scan(picture, "caccount://" + ann));
        assertEquals("Ann Lee", title(room).replace("...", ""));
    }

    @Test
    public void aPickedPictureOfAnInviteCodeIsRead() throws Exception {
        // an instant invite code (InviteQrCodeFragment's JSON) whose data the reader takes for a
        // finder square when it looks for one
        String invite = "{\"id\":\"42\",\"instant_apply\":true,\"create_time\":1700000000292}";
        File picture = savedCode(invite);
        EventTimelineActivity channel = addMenu(2);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, shadowOf(channel).getNextStartedActivity()).setup().get();
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("photos", new String[]{picture.getPath()}));
        assertTrue(capture.isFinishing());
        assertEquals(invite, shadowOf(capture).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void makeAGroupOfFriends() throws Exception {
        media.room(1037556L, bob.ID);
        EventTimelineActivity channel = addMenu(0);
        Intent pickIntent = shadowOf(channel).getNextStartedActivity();
        assertEquals(SelectRoomActivity.class.getName(), pickIntent.getComponent().getClassName());
        final SelectRoomActivity pick = Robolectric.buildActivity(SelectRoomActivity.class, pickIntent).setup().get();
        final RecyclerView list = (RecyclerView) pick.findViewById(R.id.list_view);
        await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1;
        });
        list.getChildAt(0).performClick();
        shadowOf(pick).clickMenuItem(R.id.action_done);
        assertTrue(pick.isFinishing());
        shadowOf(channel).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());

        RoomActivity group = openedRoom(channel);
        assertEquals("Bob Stone", title(group).replace("...", ""));
        final long groupId = group.getIntent().getLongExtra("roomId", 0);
        say(group, "Welcome all");
        await(() -> "Welcome all".equals(firstMessageIn(groupId)));
    }

    /** Deleting a room from its settings and going back at once still closes the room it was open in. */
    @Test
    public void aRoomDeletedFromItsSettingsClosesEvenIfLeftAtOnce() throws Exception {
        Like made = media.room(1037556L, bob.ID);
        Activity home = Robolectric.setupActivity(Activity.class);
        RoomActivity.goActivity(home, made.ID);
        RoomActivity room = openedRoom(home);
        shadowOf(room).clickMenuItem(R.id.action_option);
        ActivityController<ContainerActivity> settings = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(room).getNextStartedActivity()).setup();
        final RecyclerView grid = settings.get().findViewById(R.id.list_view);
        await(() -> {
            grid.measure(0, 0);
            grid.layout(0, 0, 480, 3000);
            return grid.findViewById(R.id.delete_btn) != null;
        });
        grid.findViewById(R.id.delete_btn).performClick();
        settings.pause().stop().destroy();
        await(room::isFinishing);
    }

    /** The newest message of a room as the backend has it. */
    private String firstMessageIn(long roomId) throws Exception {
        final AtomicReference<String> got = new AtomicReference<>();
        EventProxy.getInstance().command(1037556L, ":?" + roomId + "?", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                got.set(ret == 1 && chats.size() > 0 ? chats.get(0).Message : "");
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return got.get();
    }

    @Test
    public void findFriendsByName() throws Exception {
        EventTimelineActivity channel = addMenu(1);
        Intent open = shadowOf(channel).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), open.getComponent().getClassName());
        ContainerActivity friends = Robolectric.buildActivity(ContainerActivity.class, open).setup().get();
        Fragment shown = friends.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof NewFriendsFragment);
        assertTrue(shows(shown.getView(), String.valueOf(AppConfiguration.get().ACCOUNT_ID)));

        shown.getView().findViewById(R.id.search_box).performClick();
        Intent searchIntent = shadowOf(friends).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.search_box)).setText("Bob");
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.list_view);
        await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            return shows(list, "Bob");
        });
    }

    @Test
    public void aContactWithAnAccountGetsARoom() throws Exception {
        // Ann's profile holds her number; Cleo has it in her phone's contacts
        Backend.updateProfile(this::await, "phonestr", "+1 555 0101");
        media.signUp("cleo@example.com", "Cleo", "Hart");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        ContainerActivity friends = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(addMenu(1)).getNextStartedActivity()).setup().get();
        friends.findViewById(R.id.contact_friends_btn).performClick();
        ContainerActivity contacts = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(friends).getNextStartedActivity()).setup().get();
        RecyclerView list = MediaSupport.findView(contacts.getWindow().getDecorView(), RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ((View) MediaSupport.withText(list, "Ann  +1 (555) 010-1").getParent()).performClick();
        assertEquals("Ann Lee", title(openedRoom(contacts)).replace("...", ""));
    }

    @Test
    public void peopleYouMayKnowFollowWhatTheUserFollows() throws Exception {
        Event street = media.channel("Street", "");
        follow(street.ID);
        media.signUp("carl@example.com", "Carl", "Moss");
        follow(street.ID);

        ContainerActivity friends = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(addMenu(1)).getNextStartedActivity()).setup().get();
        friends.findViewById(R.id.maybe_friends_btn).performClick();
        final ContentListActivity maybe = Robolectric.buildActivity(ContentListActivity.class,
                shadowOf(friends).getNextStartedActivity()).setup().get();
        await(() -> {
            RecyclerView list = MediaSupport.findView(maybe.getWindow().getDecorView(), RecyclerView.class);
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            return shows(list, "Ann Lee");
        });
        assertTrue(!shows(maybe.getWindow().getDecorView(), "Bob Stone"));
    }

    private void follow(long id) throws Exception {
        final AtomicReference<Boolean> followed = new AtomicReference<>();
        UserProxy.getInstance().confirmFollow(id, true, new BaseCallback() {
            @Override
            public void callback() {
                followed.set(ret == 1);
            }
        });
        await(() -> Boolean.TRUE.equals(followed.get()));
    }

    /** The phone's contacts: Ann's number as the phone book writes it, and a friend with no account. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann", "+1 (555) 010-1"});
            cursor.addRow(new Object[]{"Zoe", "555 0199"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
