package backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.httpproxy.callback.KeyCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The start's jobs and a post with a like and a comment, through the app's own proxies against
 * the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** What a proxy's callback got: its ret and error, and the value or list handed to it. */
    static class Answer<T> {
        final CountDownLatch done = new CountDownLatch(1);
        int ret;
        String error;
        T value;

        void set(BaseCallback callback, T value) {
            this.ret = callback.ret;
            this.error = callback.error;
            this.value = value;
            done.countDown();
        }

        Answer<T> get() {
            try {
                long end = System.currentTimeMillis() + 10000;
                while (!done.await(20, TimeUnit.MILLISECONDS)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    assertTrue("no answer", System.currentTimeMillis() < end);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }

    private Answer<User> signUp(String email, String password, String first) {
        final Answer<User> answer = new Answer<>();
        UserProxy.getInstance().regitster(email, password, first, "Lee", null, null, null, "en", null, null, new LoginCallback() {
            @Override
            public void callback(User user, String firstName, String lastName, String iconUrl) {
                answer.set(this, user);
            }
        });
        return answer.get();
    }

    private Answer<User> signIn(String email, String password) {
        final Answer<User> answer = new Answer<>();
        UserProxy.getInstance().login(email, password, null, null, null, null, null, new LoginCallback() {
            @Override
            public void callback(User user, String firstName, String lastName, String iconUrl) {
                answer.set(this, user);
            }
        });
        return answer.get();
    }

    private Answer<CommandCallback> command(Long id, Long lastItemTime, int maxCount) {
        final Answer<CommandCallback> answer = new Answer<>();
        EventProxy.getInstance().command(id, ":", null, lastItemTime, null, maxCount, true, new CommandCallback() {
            @Override
            public void callback() {
                answer.set(this, this);
            }
        });
        return answer.get();
    }

    private Answer<CommandCallback> command(Long id, String message) {
        final Answer<CommandCallback> answer = new Answer<>();
        EventProxy.getInstance().command(id, message, null, null, null, 20, true, new CommandCallback() {
            @Override
            public void callback() {
                answer.set(this, this);
            }
        });
        return answer.get();
    }

    private Answer<Chat> change(Chat chat, Object... fields) {
        List<NameValue> params = NameValue.list();
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new NameValue((String) fields[i], fields[i + 1]));
        }
        final Answer<Chat> answer = new Answer<>();
        ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                answer.set(this, chat);
            }
        });
        return answer.get();
    }

    private Event profile(Long accountId) {
        final Answer<Event> profile = new Answer<>();
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(this, event);
            }
        });
        return profile.get().value;
    }

    private Answer<Event> event(Long id) {
        final Answer<Event> answer = new Answer<>();
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                answer.set(this, event);
            }
        });
        return answer.get();
    }

    private Answer<Chat> post(Long channel, String title, String fileUrl) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", title + " text"));
        params.add(new NameValue("fileurl", fileUrl));
        final Answer<Chat> answer = new Answer<>();
        ChatProxy.getInstance().chatApi(channel, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                answer.set(this, chat);
            }
        });
        return answer.get();
    }

    private Answer<Comment> comment(Chat chat, int commentType, String message) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", message));
        params.add(new NameValue("photoid", 0));
        final Answer<Comment> answer = new Answer<>();
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, commentType, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                answer.set(this, comment);
            }
        });
        return answer.get();
    }

    private Answer<Chat> chat(Long id) {
        final Answer<Chat> answer = new Answer<>();
        ChatProxy.getInstance().getChat(id, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                answer.set(this, chat);
            }
        });
        return answer.get();
    }

    private Answer<Void> deleteItem(Long id) {
        final Answer<Void> answer = new Answer<>();
        EventProxy.getInstance().deleteItem(id, 6, new BaseCallback() {
            @Override
            public void callback() {
                answer.set(this, null);
            }
        });
        return answer.get();
    }

    @Test
    public void signUpThenSignInWithThatPasswordOnly() {
        Answer<User> up = signUp("ann@example.com", "secret1", "Ann");
        assertEquals(1, up.ret);
        assertEquals("ann@example.com", up.value.UserID);

        assertEquals(up.value.ID, signIn("ann@example.com", "secret1").value.ID);
        Answer<User> wrong = signIn("ann@example.com", "secret2");
        assertEquals(2, wrong.ret);
        assertNull(wrong.value);
        assertEquals(5, signUp("ANN@example.com", "other", "Ann").ret);
        assertEquals(4, signIn("bob@example.com", "secret1").ret);

        // the sign-in screen then loads the user's profile, which the main screen's "me" tab shows
        Event profile = profile(up.value.ID);
        assertEquals(up.value.ID, profile.AccountID);
        assertTrue(profile.isUserProfile());
        assertEquals("Ann Lee", profile.DeviceName);
    }

    @Test
    public void mainScreenChannelsAndTheirLists() {
        final Answer<KeyCallback> channels = new Answer<>();
        EventProxy.getInstance().getAppChannels(new KeyCallback() {
            @Override
            public void callback() {
                channels.set(this, this);
            }
        });
        AppConfiguration config = AppConfiguration.get();
        assertEquals(1, channels.get().ret);
        for (Long id : new Long[]{config.homeId, config.discoverId, config.activityId, config.postId}) {
            assertTrue("channel " + id, channels.value.eventMap.containsKey(id));
        }

        final Answer<HomeCallback> home = new Answer<>();
        EventProxy.getInstance().getConfig(new HomeCallback() {
            @Override
            public void callback() {
                home.set(this, this);
            }
        });
        assertEquals(config.homeId, home.get().value.homeEvent.ID);
        assertEquals(config.activityId, home.value.activityEvent.ID);

        // Discover's pages: its jMenu names a briefcase whose ":" lists the pages' channels
        Event discover = channels.value.eventMap.get(config.discoverId);
        Event menu = event(Long.valueOf(discover.getTransferInfo("jMenu"))).value;
        assertTrue(menu.isBriefcase());
        List<String> pages = new ArrayList<>();
        for (Event page : command(menu.ID, null, 20).value.events) {
            pages.add(page.DeviceName);
        }
        assertArrayEquals(new String[]{"Latest", "Pictures"}, pages.toArray());

        assertEquals(0, command(config.homeId, null, 20).value.getAll().size());
    }

    @Test
    public void postWithAPictureALikeAndAComment() throws Exception {
        Long home = AppConfiguration.get().homeId;
        Long ann = signUp("ann@example.com", "secret1", "Ann").value.ID;

        // the picture goes to S3 through the app's TransferMgr; the post keeps its URL
        File picture = File.createTempFile("pic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write("picture".getBytes(StandardCharsets.UTF_8));
        }
        final Answer<String> upload = new Answer<>();
        final String key = "file/" + home + "/" + picture.getName();
        new TransferMgr(RuntimeEnvironment.getApplication()).upload(key, picture.getPath(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String local, String remote) {
                upload.ret = 1;
                upload.value = remote;
                upload.done.countDown();
            }

            @Override
            public void onFailure(Long id) {
                upload.done.countDown();
            }
        });
        assertEquals(key, upload.get().value);
        String fileUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
        Answer<Chat> posted = post(home, "Hello", fileUrl);
        assertEquals(1, posted.ret);
        assertEquals(ann, posted.value.AccountID);
        // the app builds file URLs on the bucket's domain or on its name, one and the same here
        assertEquals(fileUrl, "http://" + TransferConfig.get().getS3Bucket() + "/" + key);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(posted.value.FileUrl).build()).execute()) {
            assertEquals("picture", response.body().string());
        }

        signUp("bob@example.com", "secret2", "Bob");
        Chat chat = command(home, null, 20).value.chats.get(0);
        assertEquals(posted.value.ID, chat.ID);
        assertEquals(1, comment(chat, 2, null).ret);
        assertEquals(1, comment(chat, 2, null).ret);
        assertEquals(1, comment(chat, 1, "Nice").ret);

        Chat seen = chat(chat.ID).value;
        assertEquals(1, (int) seen.VoteNumber);
        assertEquals(1, (int) seen.CommentCount);
        assertEquals(1, (int) seen.m_Like);
        final Answer<List<Comment>> comments = new Answer<>();
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> list) {
                comments.set(this, list);
            }
        });
        assertEquals(2, comments.get().value.size());
        assertEquals("Nice", comments.value.get(0).Message);
        assertEquals(2, (int) comments.value.get(1).CommentType);

        // only its author deletes it, and then it is gone
        assertEquals(0, deleteItem(chat.ID).ret);
        signIn("ann@example.com", "secret1");
        assertEquals(1, deleteItem(chat.ID).ret);
        assertEquals(0, command(home, null, 20).value.chats.size());
        assertEquals(0, chat(chat.ID).ret);
    }

    @Test
    public void listsAreNewestFirstAndPagedByTheLastItemsTime() {
        Long home = AppConfiguration.get().homeId;
        signUp("ann@example.com", "secret1", "Ann");
        for (String title : new String[]{"one", "two", "three"}) {
            assertEquals(1, post(home, title, null).ret);
        }
        List<Chat> first = command(home, null, 2).value.chats;
        assertEquals(2, first.size());
        assertEquals("three", first.get(0).Title);
        assertEquals("two", first.get(1).Title);
        List<Chat> next = command(home, first.get(1).getTime(), 2).value.chats;
        assertEquals(1, next.size());
        assertEquals("one", next.get(0).Title);
        assertNotNull(next.get(0).m_FirstName);
    }

    @Test
    public void pollVotesCountFromAnyoneAndOnlyTheAuthorChangesAPost() {
        Long home = AppConfiguration.get().homeId;
        signUp("ann@example.com", "secret1", "Ann");
        Chat poll = post(home, "Which?", null).value;
        assertEquals("", poll.PageUrl);

        // the cards send pf = the option with type 50, and show the counts of the chat returned
        signUp("bob@example.com", "secret2", "Bob");
        Chat voted = change(poll, "pf", "2", "type", 50).value;
        assertEquals(1, (int) voted.ShareCount);
        assertEquals(poll.Type, voted.Type);
        signUp("cy@example.com", "secret3", "Cy");
        change(poll, "pf", "2", "type", 50);
        change(poll, "pf", "4", "type", 50);
        voted = change(poll, "pf", "1", "type", 50).value;
        assertEquals(1, (int) voted.VoteNumber);
        assertEquals(1, (int) voted.ShareCount);
        assertEquals(0, (int) voted.TimeCount);

        // a viewer's play status is answered with the chat as it is; a change is the author's
        Answer<Chat> ping = change(poll, "photoid", "-3", "pf", 2, "tmp", 1);
        assertEquals(1, ping.ret);
        assertEquals(poll.PhotoID, ping.value.PhotoID);
        assertEquals(0, change(poll, "title", "Mine now").ret);
    }

    @Test
    public void aRoomOfTwoNamesTheOtherAndTheDrawerListsTheTeamsJoined() {
        User bob = signUp("bob@example.com", "secret2", "Bob").value;
        User ann = signUp("ann@example.com", "secret1", "Ann").value;
        Like room = command(1037556L, ":?@" + bob.ID).value.likes.get(0);
        assertEquals(67, (int) room.Type);
        assertEquals(bob.ID, room.OriginalID);
        assertEquals(-ann.ID, (long) room.AccountID);
        assertEquals("Bob", room.m_FirstName);
        signIn("bob@example.com", "secret2");
        Like same = command(1037556L, ":?@" + ann.ID).value.likes.get(0);
        assertEquals(room.ID, same.ID);
        assertEquals(ann.ID, same.AccountID);
        assertEquals("Ann", same.m_FirstName);

        // the drawer's teams: the channels that Bob's profile was added to
        Long bobProfile = profile(bob.ID).ID;
        Long team = AppConfiguration.get().discoverId;
        assertEquals(1, command(team, ":+" + bobProfile).ret);
        final Answer<List<Event>> teams = new Answer<>();
        EventProxy.getInstance().getList(bobProfile.toString(), 6, true, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                teams.set(this, events);
            }
        });
        assertEquals(1, teams.get().value.size());
        assertEquals(team, teams.value.get(0).ID);
    }
}
