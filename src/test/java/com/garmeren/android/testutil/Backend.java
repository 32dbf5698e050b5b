package com.garmeren.android.testutil;

import com.garmeren.android.AppConfiguration;

import backend.BackendServer;

/**
 * For tests: the backend replacement (stubs/backend) on a free localhost port, with the app's
 * settings pointed at it (AppConfiguration.useBackend): the web service, its CDN, the web pages,
 * the S3 endpoint, and the bucket's own domain that the app builds file URLs from
 * (media.localhost:PORT, which build/hosts points here) with the profile pictures'. Each start
 * begins from seed.json.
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
        server.stop();
    }
}
