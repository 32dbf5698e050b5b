package com.garmeren.android.testutil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backend.BackendServer;
import okhttp3.OkHttpClient;

/**
 * For tests: the backend replacement (stubs/backend) on a free localhost port, with the app's
 * settings pointed at it (AppConfiguration.useBackend): the web service, its CDN, the web pages,
 * the S3 endpoint, and the bucket's own domain that the app builds file URLs from
 * (media.localhost:PORT, which build/hosts points here) with the profile pictures'. Each start
 * begins from seed.json.
 *
 * All test classes run in one JVM, where the app's static state outlives each test's
 * Application: start() begins as a freshly started app does (nothing on the app's bus, no session
 * cookie), and stop() ends the app's requests that are still under way, so that no late answer
 * lands in the next test's database or screens.
 *
 *     backend = Backend.start();   // in @Before (Robolectric has made the Application by then)
 *     backend.stop();              // in @After
 *
 * It also holds what the test helpers (MediaSupport, TimelineBackend, ModuleBackend) share: the
 * sign-up and sign-in, channels and posts, made through the app's proxies, each waiting the way
 * its helper waits (Waiter).
 */
public class Backend {
    public final BackendServer server;

    private Backend(BackendServer server) {
        this.server = server;
    }

    public static Backend start() {
        forgetEarlierTests();
        BackendServer server;
        try {
            server = new BackendServer(0).start();
        } catch (Exception e) {
            throw new IllegalStateException("backend: " + e, e);
        }
        AppConfiguration.get().useBackend("localhost:" + server.port());
        return new Backend(server);
    }

    public int port() {
        return server.port();
    }

    /** A URL on the backend, e.g. url("/s3/media/profile/7") (path style: bucket "media"). */
    public String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    public void stop() {
        endRequests();
        server.stop();
    }

    /** How a test helper waits: it runs the main looper until the condition holds. */
    public interface Waiter {
        void await(Callable<Boolean> condition) throws Exception;
    }

    /** Signs up a new account the way the sign-in screen does and makes it the current user. */
    public static User signUp(Waiter waiter, String email, String first, String last) throws Exception {
        return signIn(waiter, callback -> UserProxy.getInstance().regitster(email, "secret1", first, last, first, null, null, null, null, "1", callback));
    }

    /** Makes the account that the sign-up or sign-in (given the callback) answers with the current user (ACCOUNT_ID, PROFILE_ID). */
    public static User signIn(Waiter waiter, Consumer<LoginCallback> login) throws Exception {
        final AtomicReference<User> signed = new AtomicReference<>();
        login.accept(new LoginCallback() {
            @Override
            public void callback(User host, String fname, String lname, String iconurl) {
                if (ret == 1 && host != null) {
                    host.save();
                    signed.set(host);
                }
            }
        });
        waiter.await(() -> signed.get() != null);
        AppConfiguration.get().ACCOUNT_ID = signed.get().ID;
        AppConfiguration.get().PROFILE_ID = profile(waiter, signed.get().ID).ID;
        return signed.get();
    }

    public static Event profile(Waiter waiter, Long accountId) throws Exception {
        return answer(waiter, callback -> UserProxy.getInstance().getProfile(accountId, true, callback));
    }

    /** The event (channel) as the backend has it now. */
    public static Event event(Waiter waiter, Long id) throws Exception {
        return answer(waiter, callback -> EventProxy.getInstance().getEvent(id, true, callback));
    }

    /** The event that a request hands its callback, once it has come. */
    private static Event answer(Waiter waiter, Consumer<EventCallback> request) throws Exception {
        final AtomicReference<Event> answer = new AtomicReference<>();
        request.accept(new EventCallback() {
            @Override
            public void callback(Event event) {
                answer.set(event);
            }
        });
        waiter.await(() -> answer.get() != null);
        return answer.get();
    }

    /** Request parameters from name, value pairs. */
    public static List<NameValue> params(Object... nameValues) {
        List<NameValue> params = NameValue.list();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            params.add(new NameValue((String) nameValues[i], nameValues[i + 1]));
        }
        return params;
    }

    /** Makes an event (a channel; id null) or changes one, with these parameters. */
    public static Event eventApi(Waiter waiter, Long id, List<NameValue> params) throws Exception {
        return answer(waiter, callback -> EventProxy.getInstance().eventApi(id, params, callback));
    }

    /** Changes the user's profile with the given fields (name, value pairs), as the profile form does. */
    public static void updateProfile(Waiter waiter, Object... fields) throws Exception {
        final AtomicBoolean saved = new AtomicBoolean();
        UserProxy.getInstance().updateProfile(params(fields), new BaseCallback() {
            @Override
            public void callback() {
                saved.set(ret == 1);
            }
        });
        waiter.await(saved::get);
    }

    /** Posts to a channel with the given fields (name, value pairs), as the post forms do. */
    public static Chat post(Waiter waiter, long channelId, Object... fields) throws Exception {
        final AtomicReference<Chat> made = new AtomicReference<>();
        ChatProxy.getInstance().chatApi(channelId, null, params(fields), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    made.set(chat);
                }
            }
        });
        waiter.await(() -> made.get() != null);
        return made.get();
    }

    /**
     * What a new process would not have: subscribers that earlier tests' screens left on the app's
     * bus (a screen that was never destroyed would still answer this test's events) and the
     * session cookie of an earlier sign-in. Call it before the test opens anything.
     */
    private static void forgetEarlierTests() {
        Bus bus = EventBus.getBus();
        Set<Object> targets = new LinkedHashSet<>();
        try {
            for (Set<?> handlers : ((Map<?, Set<?>>) field(Bus.class, "handlersByType").get(bus)).values()) {
                for (Object handler : handlers) {
                    targets.add(field(handler.getClass(), "target").get(handler));
                }
            }
            for (Object producer : ((Map<?, ?>) field(Bus.class, "producersByType").get(bus)).values()) {
                targets.add(field(producer.getClass(), "target").get(producer));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Object target : targets) {
            try {
                bus.unregister(target);
            } catch (IllegalArgumentException e) {
                // unregistered already along with another of its types
            }
        }
        UserProxy.getInstance().clearCookie();
    }

    /** Cancels the app's requests still under way and waits (5 s at most) for their threads to end. */
    private static void endRequests() {
        OkHttpClient client;
        try {
            client = (OkHttpClient) field(BaseProxy.class, "client").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (client == null) {
            return;
        }
        client.dispatcher().cancelAll();
        long end = System.currentTimeMillis() + 5000;
        while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
