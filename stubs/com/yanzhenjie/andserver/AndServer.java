// Stand-in for AndServer 1.x's com.yanzhenjie.andserver.AndServer: builds a Server that listens on a
// port and hands each request to the registered RequestHandler of its path, else to the Website;
// the HTTP work is done by Apache HttpCore's blocking server (org.apache.http, served).
package com.yanzhenjie.andserver;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.andserver.website.Website;

import org.apache.http.ExceptionLogger;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AndServer {
    private final Build mBuild;

    private AndServer(Build build) {
        mBuild = build;
    }

    public Server createServer() {
        return new Core(mBuild);
    }

    public static class Build {
        int port = 8080;
        int timeout = 10 * 1000;
        final Map<String, RequestHandler> handlers = new LinkedHashMap<>();
        Website website;
        Server.Listener listener;

        public Build port(int port) {
            this.port = port;
            return this;
        }

        public Build timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * name is a path pattern: "/flash*" takes every path that starts with /flash.
         */
        public Build registerHandler(String name, RequestHandler handler) {
            handlers.put(name.startsWith("/") ? name : "/" + name, handler);
            return this;
        }

        public Build website(Website website) {
            this.website = website;
            return this;
        }

        public Build listener(Server.Listener listener) {
            this.listener = listener;
            return this;
        }

        public AndServer build() {
            return new AndServer(this);
        }
    }

    private static final class Core implements Server {
        private final Build mBuild;
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private HttpServer mServer;

        Core(Build build) {
            mBuild = build;
        }

        @Override
        public synchronized void start() {
            if (mServer != null) {
                return;
            }
            ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
                    .setListenerPort(mBuild.port)
                    .setSocketConfig(SocketConfig.custom().setSoTimeout(mBuild.timeout).setSoReuseAddress(true).build())
                    .setExceptionLogger(ExceptionLogger.NO_OP);
            for (Map.Entry<String, RequestHandler> entry : mBuild.handlers.entrySet()) {
                bootstrap.registerHandler(entry.getKey(), wrap(entry.getValue()));
            }
            if (mBuild.website != null) {
                bootstrap.registerHandler("*", wrap(mBuild.website));
            }
            final HttpServer server = bootstrap.create();
            mServer = server;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        server.start();
                        post(true, null);
                    } catch (final IOException e) {
                        synchronized (Core.this) {
                            if (mServer == server) {
                                mServer = null;
                            }
                        }
                        post(false, e);
                    }
                }
            }, "AndServer").start();
        }

        @Override
        public void stop() {
            final HttpServer server;
            synchronized (this) {
                server = mServer;
                mServer = null;
            }
            if (server == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    server.shutdown(1, TimeUnit.SECONDS);
                    post(false, null);
                }
            }, "AndServer-stop").start();
        }

        @Override
        public synchronized boolean isRunning() {
            return mServer != null;
        }

        private void post(final boolean started, final Exception error) {
            final Server.Listener listener = mBuild.listener;
            if (listener == null) {
                return;
            }
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    if (error != null) {
                        listener.onError(error);
                    } else if (started) {
                        listener.onStarted();
                    } else {
                        listener.onStopped();
                    }
                }
            });
        }

        private static HttpRequestHandler wrap(final RequestHandler handler) {
            return new HttpRequestHandler() {
                @Override
                public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
                    handler.handle(request, response, context);
                }
            };
        }
    }
}
