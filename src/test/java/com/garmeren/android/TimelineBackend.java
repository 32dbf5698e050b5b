package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * For the timeline tests: the backend replacement on a free port with the app pointed at it, a
 * signed-up user, and waiting for the app's requests (their answers come on other threads and
 * reach the screen through the main looper).
 */
public final class TimelineBackend {

    public final BackendServer server;
    public User user;

    private TimelineBackend(BackendServer server) {
        this.server = server;
    }

    /** Starts the backend and points the app's API, web and S3 addresses at it. */
    public static TimelineBackend start() throws Exception {
        BackendServer server = new BackendServer(0).start();
        AppConfiguration.get().useBackend("localhost:" + server.port());
        return new TimelineBackend(server);
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /** Signs up a new account the way the sign-in screen does and makes it the current user. */
    public User signUp(String email, String first, String last) throws Exception {
        final AtomicReference<User> signed = new AtomicReference<>();
        UserProxy.getInstance().regitster(email, "secret1", first, last, first, null, null, null, null, "1", new LoginCallback() {
            @Override
            public void callback(User host, String fname, String lname, String iconurl) {
                if (ret == 1 && host != null) {
                    host.save();
                    signed.set(host);
                }
            }
        });
        await(() -> signed.get() != null);
        user = signed.get();
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        final AtomicReference<Event> profile = new AtomicReference<>();
        UserProxy.getInstance().getProfile(user.ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(event);
            }
        });
        await(() -> profile.get() != null);
        AppConfiguration.get().PROFILE_ID = profile.get().ID;
        return user;
    }

    /** Makes a channel of the user's with the given transfer info. */
    public Event channel(String title, String transferInfo) throws Exception {
        final AtomicReference<Event> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("transferinfo", transferInfo));
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                made.set(event);
            }
        });
        await(() -> made.get() != null);
        return made.get();
    }

    /** Posts a text chat to a channel, as the post forms do. */
    public Chat post(long channelId, String title, String message) throws Exception {
        final AtomicReference<Chat> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", message));
        params.add(new NameValue("type", 1));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                assertEquals(1, ret);
                made.set(chat);
            }
        });
        await(() -> made.get() != null);
        return made.get();
    }
}
