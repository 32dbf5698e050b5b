package com.garmeren.android.testutil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.FaceLoader;

import backend.BackendServer;

/**
 * For tests: the backend replacement (stubs/backend) on a free localhost port, with the app's
 * settings pointed at it: the web service, its CDN, the web pages and the S3 endpoint
 * (AppConfiguration.useBackend), the S3 bucket domains that the app builds file URLs from
 * (media.s3.localhost:PORT) and the profile pictures' domain. Each start begins from seed.json.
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
        String hostPort = "localhost:" + server.port();
        AppConfiguration.get().useBackend(hostPort);
        TransferConfig transfer = TransferConfig.get();
        transfer.usS3Domain = "media.s3." + hostPort;
        transfer.cnS3Domain = "media-cn.s3." + hostPort;
        transfer.profileDomain = hostPort + "/s3/media";
        FaceLoader.bucket = "http://" + transfer.profileDomain + "/profile/";
        return new Backend(server);
    }

    public int port() {
        return server.port();
    }

    /** A URL on the backend, e.g. url("/s3/media/profile/7"). */
    public String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    public void stop() {
        server.stop();
    }
}
