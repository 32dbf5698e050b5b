package com.garmeren.android.testutil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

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
